/*
 * Pairs a server with the network error from a request. The two-argument constructor stores a new
 * Server built from the given one's values with the supplied error in place of its own, leaving
 * the given server unchanged.
 */
package com.obtetra.accmobile.library.webservice;

public class ServerResult {
  private Server m_server;
  private NetworkError m_error;
  /**
   * Gives a result with no server and no error.
   */
  ServerResult() {
    m_server = null;
    m_error = null;
  }
  ServerResult(Server server, NetworkError networkError) {
    m_server = new Server(server.getGid(), server.getName(), server.getStatus(), server.getUsername(), server.getPassword(), server.getLastConnectTime(), server.getNonce(), networkError, server.getAuthTypes());
    m_error = networkError;
  }
  public Server getServer() {
    return m_server;
  }
  public NetworkError getError() {
    return m_error;
  }
}
