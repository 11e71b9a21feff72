/*
 * Axis sender built on Commons HttpClient that, the first time a host configuration is requested,
 * registers a global "https" protocol whose sockets come from a RoundRobinLimitingSSLSocketFactory
 * built from this sender's options. getHostConfiguration triggers that registration before
 * delegating to the parent class. The connect timeout from the first message context is copied
 * into the options before the factory is built, so timeouts in later contexts do not change it.
 */
package br.com.zenmeren.axis.transport.http;

import br.com.zenmeren.facade.socketfatory.RoundRobinLimitingSSLSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

import org.apache.axis.MessageContext;
import org.apache.axis.components.net.DefaultSocketFactory;
import org.apache.axis.transport.http.CommonsHTTPSender;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
 * Sender que registra o protocolo https usando um
 * {@link RoundRobinLimitingSSLSocketFactory} para criar os sockets SSL.
 *
 */
@Deprecated
public class GZipHTTPSender extends CommonsHTTPSender {
	private static final long serialVersionUID = 7020410884952768521L;

	/**
	 * Per-instance flag: a second sender instance registers again, replacing the global "https"
	 * entry.
	 */
	private boolean registrado = false;
	protected static Logger log = Logger.getLogger(GZipHTTPSender.class);

	private void configuraSocketFactory(MessageContext context) {
		if (!this.registrado) {
			// Options are null when setOptions was never called.
			if (this.options == null) {
				this.options = new Hashtable<String, Object>();
			}

			// A timeout of zero or less leaves the options untouched, so the factory keeps
			// whatever timeout they already hold.
			if(context.getTimeout() > 0) {
				options.put(DefaultSocketFactory.CONNECT_TIMEOUT, Integer.toString(context.getTimeout()));
			}

			final RoundRobinLimitingSSLSocketFactory socketFac = new RoundRobinLimitingSSLSocketFactory(
							this.options);

			// All three overloads ignore the local address, local port and connection params, and
			// pass nulls to create.
			ProtocolSocketFactory sf = new ProtocolSocketFactory() {

				public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
					try {
						log.info(String.format("criando socket para o host %s:%d",host, port));
						return socketFac.create(host, port, null, null);
					} catch (Exception e) {
						// The interface only declares IOException, so any other failure from
						// create is wrapped.
						throw new IOException(e);
					}
				}

				public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
					try {
						log.info(String.format("criando socket para o host %s:%d",host, port));
						return socketFac.create(host, port, null, null);
					} catch (Exception e) {
						throw new IOException(e);
					}
				}

				public Socket createSocket(String host, int port) throws IOException {
					try {
						log.info(String.format("criando socket para o host %s:%d",host, port));
						return socketFac.create(host, port, null, null);
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
			};
			log.info("registrando protocolo https");
			// 443 is the port used for https URLs that give none.
			Protocol myhttps = new Protocol("https", sf, 443);
			Protocol.registerProtocol("https", myhttps);
			this.registrado = true;
		}
	}

	@Override
	protected HostConfiguration getHostConfiguration(HttpClient client, MessageContext context, URL targetURL) {
		// Registration comes first so the protocol is in place when the parent builds the
		// configuration.
		configuraSocketFactory(context);
		return super.getHostConfiguration(client, context, targetURL);
	}

	@Override
	public void setOptions(Hashtable opts) {
		super.setOptions(opts);
	}
}
