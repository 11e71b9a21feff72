package br.com.zenmeren.nfe4_00.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.util.xml.DOMUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.axis.message.MessageElement;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Checks that NFE4_00Client's send tries again after remote failures. A loopback server counts
 * each connection and closes it at once. A send allowed 3 attempts must then end in
 * RemoteException after exactly 3 connections.
 */
public class NFE4_00ClientTest {

	/** A host that drops every connection: each attempt fails remotely, is sent again, and the last failure comes out. */
	@Test
	public void falhaRemotaRepetidaAteAUltimaTentativa() throws Exception {
		AtomicInteger conexoes = new AtomicInteger();
		// Port 0 takes any free port, with a backlog of 10, bound to loopback only.
		try (ServerSocket servidor = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			Thread aceitar = new Thread(() -> {
				try {
					while (true) {
						// Each connection is closed without a reply, so every attempt fails on the
						// remote side.
						try (Socket s = servidor.accept()) {
							conexoes.incrementAndGet();
						}
					}
				} catch (Exception fim) {
					// servidor fechado
				}
			});
			// Daemon, so the endless accept loop cannot keep the JVM alive; closing the server
			// ends it through the caught exception.
			aceitar.setDaemon(true);
			aceitar.start();
			// The environment is built from XML whose only StatusServico URL points at this
			// server, for UF SP.
			NFE4_00AmbienteConfig ambiente = new NFE4_00AmbienteConfig(DocumentHelper.parseText("<homologacao><StatusServico>http://localhost:"
					+ servidor.getLocalPort() + "/SP/NfeStatusServico4</StatusServico></homologacao>").getRootElement(), "SP", null);
			MessageElement dados = new MessageElement(DOMUtil.parse("<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">"
					+ "<tpAmb>2</tpAmb><cUF>35</cUF><xServ>STATUS</xServ></consStatServ>").getDocumentElement());
			try {
				NFE4_00Client.newInstance(ambiente).send(NFE4_00AmbienteConfig.Servicos.STATUS_SERVICO, null, dados, 3, 5000);
				fail("sem resposta, o envio deveria falhar");
			} catch (RemoteException esperado) {
				// Exactly 3 connections, one for each attempt allowed in the send.
				assertEquals(3, conexoes.get());
			}
		}
	}
}
