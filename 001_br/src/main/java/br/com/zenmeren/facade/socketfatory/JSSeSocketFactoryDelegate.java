/*
 * Opens a TLS socket to host:port with the SSLSocketFactory passed in, either directly or through
 * an HTTP CONNECT tunnel on the https proxy from the Axis transport properties. create picks the
 * route. It connects directly when no proxy host is set or the owner reports the host in the
 * non-proxy list. Otherwise it opens a plain socket to the proxy, abrirTunel negotiates the
 * tunnel, and the SSL socket is layered over it. The read timeout from SocketTimeout is set and
 * the handshake forced before returning, and the socket is closed if either step fails.
 */
package br.com.zenmeren.facade.socketfatory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.axis.components.net.TransportClientProperties;
import org.apache.axis.components.net.TransportClientPropertiesFactory;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Abre o socket TLS como o JSSESocketFactory do Axis, mas com a fabrica SSL escolhida a cada conexao:
 * direto ao host, ou por um tunel CONNECT no proxy https do Axis (fora dos hosts da lista sem proxy). O
 * tempo maximo de leitura vem de {@link SocketTimeout}.
 */
public class JSSeSocketFactoryDelegate {

	private static final Logger LOG = Logger.getLogger(JSSeSocketFactoryDelegate.class);

	private final AbstractRoundRobinLimitingSSLSocketFactory owner;

	public JSSeSocketFactoryDelegate(AbstractRoundRobinLimitingSSLSocketFactory owner) {
		this.owner = owner;
	}

	public Socket create(String host, int port, SSLSocketFactory sf) throws IOException {
		if (port == -1) {
			port = 443;
		}
		TransportClientProperties tcp = TransportClientPropertiesFactory.create("https");
		Socket socket;
		if (tcp.getProxyHost().length() == 0 || owner.isHostInNonProxyList(host, tcp.getNonProxyHosts())) {
			socket = sf.createSocket(host, port);
		} else {
			// An empty proxy port means 80, and so does a negative one. A non-numeric port throws
			// NumberFormatException before any socket is opened.
			int proxyPort = tcp.getProxyPort().length() == 0 ? 80 : Integer.parseInt(tcp.getProxyPort());
			Socket tunel = new Socket(tcp.getProxyHost(), proxyPort < 0 ? 80 : proxyPort);
			try {
				abrirTunel(tunel, host, port, tcp);
				// autoClose true makes closing the SSL socket also close the tunnel.
				socket = sf.createSocket(tunel, host, port, true);
			} catch (IOException e) {
				// Closes the proxy connection when CONNECT or the layering fails, so it is not
				// left open.
				tunel.close();
				throw e;
			}
			LOG.debug("Tunel aberto no proxy " + tcp.getProxyHost() + ":" + proxyPort + " para " + host + ":" + port);
		}
		try {
			socket.setSoTimeout(SocketTimeout.getSocketTimeOut());
			((SSLSocket) socket).startHandshake();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	private static void abrirTunel(Socket tunel, String host, int port, TransportClientProperties tcp) throws IOException {
		StringBuilder pedido = new StringBuilder("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\nUser-Agent: AxisClient");
		// The header is added only when both user and password are non-empty; its value is Base64
		// of "user:password" in UTF-8.
		if (tcp.getProxyUser().length() != 0 && tcp.getProxyPassword().length() != 0) {
			String credencial = tcp.getProxyUser() + ":" + tcp.getProxyPassword();
			pedido.append("\r\nProxy-Authorization: Basic ").append(Base64.encodeBase64String(credencial.getBytes(StandardCharsets.UTF_8)));
		}
		pedido.append("\r\nContent-Length: 0\r\nPragma: no-cache\r\n\r\n");
		OutputStream out = tunel.getOutputStream();
		out.write(pedido.toString().getBytes(StandardCharsets.US_ASCII));
		out.flush();
		// a resposta do proxy vai ate a linha em branco; so a primeira linha importa
		InputStream in = tunel.getInputStream();
		StringBuilder status = new StringBuilder();
		int quebras = 0;
		boolean primeiraLinha = true;
		// Reads one byte at a time so that no bytes of the TLS stream after the headers are
		// consumed. quebras counts consecutive newlines, ignoring '\r'. For "HTTP/1.1 200
		// OK\r\n\r\n", the first '\n' gives 1 and the second gives 2, which ends the loop. Any
		// other byte resets the count to 0.
		while (quebras < 2) {
			int c = in.read();
			// EOF before the blank line ends the tunnel with an IOException.
			if (c < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}
			if (c == '\n') {
				quebras++;
				primeiraLinha = false;
			} else if (c != '\r') {
				quebras = 0;
				if (primeiraLinha) {
					status.append((char) c);
				}
			}
		}
		String linha = status.toString().trim();
		// Only status 200 on HTTP/1.0 or 1.1 is accepted. A reply such as "HTTP/1.1 407 ..."
		// throws with that line in the message.
		if (!linha.startsWith("HTTP/1.0 200") && !linha.startsWith("HTTP/1.1 200")) {
			throw new IOException("Nao foi possivel abrir o tunel no proxy " + tcp.getProxyHost() + ": " + linha);
		}
	}
}
