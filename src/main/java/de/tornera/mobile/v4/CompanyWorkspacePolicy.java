/*
 * Decides which URLs the workspace may load or download, and whether two sessions match. A URL
 * must use https on the default port, carry no user info, target one of two portal hosts, and
 * avoid certain paths and query parameters. Any parse or decode error denies it.
 */
package de.tornera.mobile.v4;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

public final class CompanyWorkspacePolicy {
  public static final String START = "https://workspace-portal.example/index.php?portal=1";
  private CompanyWorkspacePolicy() {}
  public static boolean allowed(String raw) {
    try {
      URI uri = new URI(raw); if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null || (uri.getPort()!=-1 && uri.getPort()!=443)) return false;
      String host = uri.getHost(); if (!"workspace-portal.example".equalsIgnoreCase(host) && !"www.workspace-portal.example".equalsIgnoreCase(host)) return false;
      // Paths that start with /platform, or that contain ".." or a backslash, are rejected.
      String path = uri.getPath(); if (path == null || path.contains("\\") || path.contains("..") || path.startsWith("/platform")) return false;
      // Names are decoded and lower-cased, but values are compared exactly, so "?View=qr_checkin"
      // is denied while "?view=QR_CHECKIN" passes.
      String query = uri.getRawQuery(); if (query != null) for (String part : query.split("&")) { String[] kv=part.split("=",2); String name=URLDecoder.decode(kv[0],"UTF-8").toLowerCase(Locale.ROOT); String value=kv.length==2?URLDecoder.decode(kv[1],"UTF-8"):""; if (name.equals("token")||name.equals("access_token")||name.equals("refresh_token")||name.equals("point")||(name.equals("view")&&(value.equals("point_checkin")||value.equals("qr_checkin")))) return false; }
      return true;
    } catch (Exception error) { return false; }
  }
  /**
   * All three tokens must match, and an expected session with an empty company or access value
   * never matches.
   */
  public static boolean sameSession(SessionStore.Session expected, SessionStore.Session current) { return expected != null && current != null && !expected.company.isEmpty() && !expected.access.isEmpty() && expected.company.equals(current.company) && expected.access.equals(current.access) && expected.refresh.equals(current.refresh); }
}
