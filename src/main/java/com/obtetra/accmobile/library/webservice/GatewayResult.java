/*
 * Pairs a gateway with the error and optional request id of one request.
 */
package com.obtetra.accmobile.library.webservice;

public class GatewayResult {
    private Gateway m_gateway;
    private NetworkError m_error;
    private long m_requestId;

    /**
     * Also records the error on the gateway itself, so gateway must be non-null; the request id
     * defaults to 0.
     */
    GatewayResult(Gateway gateway, NetworkError error) {
        m_gateway = gateway;
        m_error = error;
        m_requestId = 0;
        m_gateway.setError(m_error);
    }

    GatewayResult(Gateway gateway, NetworkError error, long requestId) {
        this(gateway, error);
        m_requestId = requestId;
    }

    public Gateway getGateway() {
        return m_gateway;
    }

    public NetworkError getError() {
        return m_error;
    }

    public long getRequestId() {
        return m_requestId;
    }
}
