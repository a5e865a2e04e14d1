/*
 * Wraps the platform's TLS socket factory and forwards every call to it unchanged. The constructor
 * builds a TLS SSLContext with null key managers, null trust managers and a null random source, so
 * JSSE falls back to the installed default trust store and default randomness. Each cipher-suite
 * query and each createSocket overload then delegates to that single inner factory.
 */
package com.soldenor.mlplayer.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 按系统信任的证书校验服务器的 SSLSocketFactory（下载服务用）
 */
public class DummySSLSocketFactory extends SSLSocketFactory {

    /**
     * Inner factory built once in the constructor; every override below reads from it and no other
     * state exists.
     */
    private final SSLSocketFactory mFactory;

    public DummySSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            mFactory = context.getSocketFactory();
        } catch (Exception e) {
            // Failure to obtain or initialise the TLS context is rethrown unchecked, so no
            // instance can exist with an unset inner factory.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; when autoClose is true, closing the TLS
        // socket also closes s.
        return mFactory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mFactory.createSocket(address, port, localAddress, localPort);
    }
}
