/*
 * Stands for one server behind a gateway, holding its gid, display name, credentials, status and
 * last connection details. Credentials pass through BrokenKeyDerivation on archive and on load,
 * with a seed built from the gid's base id and the name. Because of this, load reads the gid and
 * name before the credentials. Status is not written by archive, and load always sets it to
 * unknown. createServer builds a fresh instance from a ServerInfo and carries over connection
 * state from the matching catalog server when there is one.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.jsonModels.ServerInfo;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Server implements JsonArchive, ObjectWithGid<ServerGid> {
  // JSON keys
  static private String mk_nameKey = "name_key";
  static private String mk_usernameKey = "username_key";
  static private String mk_passwordKey = "password_key";
  static private String mk_idKey = "id_key";
  static private String mk_gidKey = "gid_key";
  static private String mk_savedViewsKey = "savedViews";



  // Data
  private ServerGid m_gid = null;
  private String m_name = "";
  private ServerStatus_t m_status = ServerStatus_t.unknown;
  private Gateway m_gateway;
  private String m_username = "";
  private String m_password = "";
  private ArrayList<String> m_authTypes = new ArrayList<String>();
  /**
   * Defaults to the time of construction, but the full constructor overwrites it with whatever it
   * is given, which createServer passes as null when no catalog server exists.
   */
  private Date m_lastConnectTime = new Date();
  private String m_nonce;
  private NetworkError m_error;

  /**
   * A null status becomes unknown. Any username or password that isStringEmpty accepts is stored
   * as an empty string. authTypes is stored as given.
   */
  public Server(ServerGid gid, String name, ServerStatus_t status, String username, String password, Date lastConnectTime, String nonce, NetworkError error, ArrayList<String> authTypes) {
    m_gid = gid;
    m_name = name;
    m_status = (status == null) ? ServerStatus_t.unknown : status;
    m_lastConnectTime = lastConnectTime;
    m_nonce = nonce;
    m_error = error;
    m_authTypes = authTypes;
    if (MainController.isStringEmpty(username)) {
      m_username = "";
    }
    else {
      m_username = username;
    }
    if (MainController.isStringEmpty(password)) {
      m_password = "";
    }
    else {
      m_password = password;
    }
  }
  public Server(JSONObject jsonObject) {
    load(jsonObject);
  }
  /**
   * Create a server for the given server info, carrying over the state of the
   * matching catalog server if there is one.
   *
   * @param serverInfo
   * @param gatewayGid
   * @return
   */
  public static Server createServer(ServerInfo serverInfo, GatewayGid gatewayGid) {
    // The gid combines the server id from the info with the gateway's gid, so the same id under
    // two gateways gives two different servers.
    ServerGid serverGid = new ServerGid(serverInfo.id, gatewayGid);
    Server catalogServer = MainController.getSystemCatalog().getServer(serverGid);
    if (catalogServer == null) {
      // With no catalog match the server starts as invalidCredentials with empty credentials, and
      // its time, nonce, error and auth types are all null.
      return new Server(serverGid, serverInfo.name, ServerStatus_t.invalidCredentials, null, null, null, null, null, null);
    }
    else {
      // Takes the name from the fresh ServerInfo and every other piece of state from the catalog
      // copy.
      return new Server(serverGid, serverInfo.name,
          catalogServer.getStatus(),
          catalogServer.getUsername(),
          catalogServer.getPassword(),
          catalogServer.getLastConnectTime(),
          catalogServer.getNonce(),
          catalogServer.getError(),
          catalogServer.getAuthTypes()
      );
    }
  }
  public void load(JSONObject jsonObject) {
    try {
      // A gid object wins over a plain id string; when neither key exists the gid is set to null.
      if (jsonObject.has(mk_gidKey)) {
        m_gid = new ServerGid();
        m_gid.load(jsonObject.getJSONObject(mk_gidKey));
      }
      else if(jsonObject.has(mk_idKey)) {
        m_gid = new ServerGid(jsonObject.optString(mk_idKey));
      }
      else {
        m_gid = null;
      }
      // Name and credentials are read as stored. A missing key throws, and the catch leaves the
      // later fields unchanged.
      m_name = jsonObject.getString(mk_nameKey);
      m_username = jsonObject.getString(mk_usernameKey);
      m_password = jsonObject.getString(mk_passwordKey);
      String seed = getSeed();
      // If unscrambling throws, the exception is printed and each credential that was not yet
      // unscrambled keeps the string read from JSON.
      try {
        BrokenKeyDerivation kd = new BrokenKeyDerivation();
        kd.setApplicationContext(MainController.getInstance().getApplicationContext());
        m_username = kd.unscramble(seed, m_username);
        m_password = kd.unscramble(seed, m_password);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    // This sits outside the try, so status becomes unknown even when reading failed.
    m_status = ServerStatus_t.unknown;
  }
  /**
   * Writes only the gid, name and credentials; status, gateway, nonce, auth types, connect time
   * and error are not archived.
   */
  public JSONObject archive() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(mk_gidKey, m_gid.archive());
      jsonObject.put(mk_nameKey, m_name);
      // Scrambling works on local copies so the fields keep their plain values after archiving.
      String username = m_username;
      String password = m_password;
      String seed = getSeed();
      try {
        BrokenKeyDerivation kd = new BrokenKeyDerivation();
        kd.setApplicationContext(MainController.getInstance().getApplicationContext());
        username = kd.scramble(seed, m_username);
        password = kd.scramble(seed, m_password);
      } catch (Exception e) {
        e.printStackTrace();
      }
      jsonObject.put(mk_usernameKey, username);
      jsonObject.put(mk_passwordKey, password);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject;
  }

  /** ObjectWithGid override **/
  @Override
  public ServerGid getGid() {
    return m_gid;
  }
  @Override
  public void setGid(ServerGid value) {
    m_gid = value;
  }

  public String getName() {
    return m_name;
  }
  public ServerStatus_t getStatus() {
    return m_status;
  }
  public String getUsername() {
    return m_username;
  }
  public String getPassword() {
    return m_password;
  }
  /**
   * Looks up the gateway in settings on first use and caches it; with no gid or no gateway gid it
   * returns null and caches nothing.
   */
  public Gateway getGateway() {
    if (m_gid != null && m_gid.getGatewayGid() != null) {
      if (m_gateway == null) {
        m_gateway = MainController.getSettings().getGateway(m_gid.getGatewayGid());
      }
      return m_gateway;
    }
    return null;
  }
  public String getNonce() {
    return m_nonce;
  }
  public ArrayList<String> getAuthTypes() {
    return m_authTypes;
  }
  public Date getLastConnectTime() {
    return m_lastConnectTime;
  }
  public NetworkError getError() {
    return m_error;
  }
  /**
   * Only the username is checked; a server with a username and an empty password counts as having
   * valid credentials.
   */
  public boolean hasValidCredentials() {
    return !MainController.isStringEmpty(m_username);
  }
  public enum ServerStatus_t {
    unknown,
    licenseIssue,
    invalidCredentials,
    error,
    connecting,
    connected
  }

  /**
   * Joins the gid's base id and the name with an underscore, so a base id of 12 and a name of
   * Lobby give 12_Lobby.
   */
  private String getSeed() {
    return m_gid.getBaseIdString() + "_" + m_name;
  }
}
