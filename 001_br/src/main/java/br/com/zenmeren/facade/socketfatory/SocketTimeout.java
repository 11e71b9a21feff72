/*
 * Supplies the socket timeout in milliseconds, read from the socket-timeout config on each call.
 */
package br.com.zenmeren.facade.socketfatory;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import org.apache.log4j.Logger;

public class SocketTimeout {

    private static final Logger LOG = Logger.getLogger(SocketTimeout.class);

    private static final Config CONFIG = ConfigPool.getConfig("socket-timeout");

    public static int getSocketTimeOut() {
        int timeout = 60000;
        try {
            // Any failure here, such as a missing or non-numeric value, is logged and keeps the
            // 60000 ms default.
            timeout = Integer.parseInt(CONFIG.getProperty("socket-timeout-ms"));
        } catch (Exception e) {
            LOG.info("Nao pude obter o valor do timeout. Utilizarei o padrao (60s).", e);
        }
        return timeout;
    }

}
