/*
 * Unchecked wrapper for send-preparation failures, such as the gzip failure in
 * RecepcaoSincClientPreparer.
 */
package br.com.zenmeren.dfe.client.exception;

public class EnvioDfeClientException extends RuntimeException {
    public EnvioDfeClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public EnvioDfeClientException(Throwable cause) {
        super(cause);
    }

}
