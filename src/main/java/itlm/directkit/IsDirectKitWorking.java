/*
 * Serves a test page that checks sign-in through two fixed test stores, each paired with its own
 * session cookie. On a first visit each store gets a random session tracking id, stored in its own
 * cookie. An authRequest parameter redirects the browser to that store's authentication URL, with
 * this page as the return URL. Otherwise, for each store the page waits for the authentication
 * response and then prints the user's details or a sign-in link, and a kronosNewIdRequest
 * parameter adds a new id with its key. Errors caught in each step are gathered in errorString and
 * shown in red rather than thrown.
 */
package itlm.directkit;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import itlm.logging.Logger;
import itlm.util.RandomBytes;

/**
 * Servlet de test du fonctionnement du Kit Marchand.<br>
 * Imprime les informations de l'utilisateur s'il est identifi&eacute;,
 * sinon imprime simplement un lien pour s'authentifier.
 */
public class IsDirectKitWorking extends HttpServlet
{

  /**
   * M&eacute;thode doGet pour la servlet.<br>
   * Affiche une page HTML permettant de constater le fonctionnement de DirectKit.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    ServletOutputStream out;
    // Gathers the messages of every caught exception. Each try block adds to it, and the page
    // shows it whenever it is non-empty.
    String errorString = "";
    // These are fixed store ids: the kit test uses the first and the Lca test the second, each
    // paired with its own cookie's session id.
    String dkitStoreId = "kitTestStoreId";
    String dlcaStoreId = "lcaTestStoreId";
    String sessionTrackingId = null;
    String dlcaSessionTrackingId = null;
    String authenticationFormUrl = null;

    out = response.getOutputStream();
    response.setContentType("text/html");

    // HttpUtils.getRequestURL rebuilds the URL without its query string, so returning from
    // authentication lands on the plain page instead of repeating the authRequest redirect.
    String successUrl = "" + HttpUtils.getRequestURL(request);

    try {
      sessionTrackingId = getCookieValue("IsItWorkingDkitCookie", request);
      if( sessionTrackingId == null ) {
        // A new id is a random number with a prefix, so no other client can guess it.
        sessionTrackingId = "kit" + (RandomBytes.getRandom().nextLong() & Long.MAX_VALUE);
        Cookie cookie = new Cookie("IsItWorkingDkitCookie", sessionTrackingId);
        // Path "/" makes the browser send the cookie for every path on this host.
        cookie.setPath("/");
        response.addCookie(cookie);
      }

      dlcaSessionTrackingId = getCookieValue("IsItWorkingDlcaCookie", request);
      if( dlcaSessionTrackingId == null ) {
        // Masking with Long.MAX_VALUE clears the sign bit, so the number is never negative and the
        // id never contains a minus sign.
        dlcaSessionTrackingId = "lca" + (RandomBytes.getRandom().nextLong() & Long.MAX_VALUE);
        Cookie dlcaCookie = new Cookie("IsItWorkingDlcaCookie", dlcaSessionTrackingId);
        dlcaCookie.setPath("/");
        response.addCookie(dlcaCookie);
      }
    }
    catch( Exception e ) {
      // errorString is now non-empty, so the page ends at the error check below before any user
      // data is read.
      errorString += "" + this + ".doGet(1) : Error : " + e.toString();
    }

    try {
      String authRequest = request.getParameter("authRequest");
      if( authRequest != null ) {
        authenticationFormUrl = null;

        // Only "directlca" selects the Lca store. Any other value, such as the "directkit" link
        // below, selects the kit store.
        if( authRequest.equals("directlca") ) {

          authenticationFormUrl = DirectKit.getAuthenticationUrl(dlcaStoreId, dlcaSessionTrackingId, successUrl);

          Logger.log(7, ""+this+".doGet()", "l_authUrl = " + authenticationFormUrl);

          // This branch returns whether or not a URL came back, so with no URL the response has no
          // body.
          if( authenticationFormUrl != null ) { response.sendRedirect(authenticationFormUrl); }
          return;
        }
        authenticationFormUrl = DirectKit.getAuthenticationUrl(dkitStoreId, sessionTrackingId, successUrl);
        // With no URL, the kit branch falls through and the page is printed as usual.
        if( authenticationFormUrl != null ) { response.sendRedirect(authenticationFormUrl); return; }
      }
    }
    catch( Exception e ) {
      errorString += "" + this + ".doGet(2) : Error : " + e.toString();
    }

    // Print the HTML to inform the client of the authorisation result.

    out.println("<HTML><HEAD><TITLE>Is DirectKit Working </TITLE></HEAD>");
    out.println(" <BODY>");

    // Errors from cookie or redirect handling end the page here, before any DirectKit user lookup.
    if( !errorString.equals("") ) {
      out.println("<font color=#FF0000>" + escapeHtml(errorString) + "</font>");
      out.println("</BODY></HTML>");
      return;
    }

    out.print("<center><H3><FONT face=Verdana,Arial,Helvetica,Tahoma><I>");
    out.print("<B>Bienvenue sur la page");
    out.print(" de test<br> de fonctionnement du Kit Marchand</B></I></FONT></H3></center>");

    out.println("<P><hr>");

    try {

      // The wait is called before the identification check for the same store and session id.
      DirectKit.waitForAuthenticationResponse(dkitStoreId, sessionTrackingId);

      if( DirectKit.isIdentified(dkitStoreId, sessionTrackingId) ) {

        String firstName = DirectKit.getFirstName(dkitStoreId, sessionTrackingId);
        String lastName = DirectKit.getLastName(dkitStoreId, sessionTrackingId);

        // The e-mail is fetched only when at least one name part exists. For example, a null first
        // name, last name "Doe" and no e-mail print as " Doe".
        if( firstName != null || lastName != null ) {

          String eMailAddress = DirectKit.getEMailAddress(dkitStoreId, sessionTrackingId);
          out.print(">> <i>");
          // A missing name part prints as an empty text.
          out.print(escapeHtml((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "") + (eMailAddress != null ? " (" + eMailAddress + ")" : "")));
          out.print("</i>");
        }
        // escapeHtml renders a null value as the text "null", so a missing field shows as that
        // word in the table.
        out.println("<table><tr><td>login : </td><td>" + escapeHtml(DirectKit.getUserId(dkitStoreId, sessionTrackingId)));
        out.println("</td></tr><tr><td>Entreprise : </td><td>" + escapeHtml(DirectKit.getCompanyName(dkitStoreId, sessionTrackingId)));
        out.println("</td></tr><tr><td>Adresse : </td><td>" + escapeHtml(DirectKit.getDeliveryAddress1(dkitStoreId, sessionTrackingId)));
        out.println("</td></tr><tr><td>Code postal : </td><td>" + escapeHtml(DirectKit.getPostalCodeDeliveryAddress(dkitStoreId, sessionTrackingId)));
        out.println("</td></tr><tr><td>Ville : </td><td>" + escapeHtml(DirectKit.getTownDeliveryAddress(dkitStoreId, sessionTrackingId)));
        out.println("</td></tr></table>");
      }
      else {

        String servletPath = request.getServletPath();

        // Links back to this servlet with authRequest=directkit, which takes the kit-store
        // redirect above.
        out.println("<a href=\"" + servletPath + "?authRequest=directkit\">Identifiez vous sur DirectKit</a>");
      }

      out.println("<P><hr>");

      // Repeats the same steps for the Lca store, using its own store id and cookie id.
      DirectKit.waitForAuthenticationResponse(dlcaStoreId, dlcaSessionTrackingId);
      if( DirectKit.isIdentified(dlcaStoreId, dlcaSessionTrackingId) ) {

        String firstName = DirectKit.getFirstName(dlcaStoreId, dlcaSessionTrackingId);
        String lastName = DirectKit.getLastName(dlcaStoreId, dlcaSessionTrackingId);

        if( firstName != null || lastName != null ) {

          String eMailAddress = DirectKit.getEMailAddress(dlcaStoreId, dlcaSessionTrackingId);
          // Unlike the kit block, the parts are joined by spaces with no parentheses. First name
          // "Ann" with no last name or e-mail prints "Ann" followed by two spaces.
          out.println("&gt;&gt; " + escapeHtml((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "") + " " + (eMailAddress != null ? eMailAddress : "")));
        }
        out.println("<table><tr><td>login : </td><td>" + escapeHtml(DirectKit.getUserId(dlcaStoreId, dlcaSessionTrackingId)));
        out.println("</td></tr><tr><td>Entreprise : </td><td>" + escapeHtml(DirectKit.getCompanyName(dlcaStoreId, dlcaSessionTrackingId)));
        out.println("</td></tr><tr><td>Adresse : </td><td>" + escapeHtml(DirectKit.getDeliveryAddress1(dlcaStoreId, dlcaSessionTrackingId)));
        out.println("</td></tr><tr><td>Code postal : </td><td>" + escapeHtml(DirectKit.getPostalCodeDeliveryAddress(dlcaStoreId, dlcaSessionTrackingId)));
        out.println("</td></tr><tr><td>Ville : </td><td>" + escapeHtml(DirectKit.getTownDeliveryAddress(dlcaStoreId, dlcaSessionTrackingId)));
        out.println("</td></tr></table>");
      }
      else {

        String servletPath = request.getServletPath();

        // The value directlca selects the Lca branch of the redirect code.
        out.println("<a href=\"" + servletPath + "?authRequest=directlca\">Identifiez vous sur DirectLca</a>");
        out.println("<br><br>Pour ce test d'identification/authentification, des logins et passwords quelconques non vides fonctionnent.");
        out.println("<br><br>L'URL de retour est : '" + escapeHtml(successUrl) + "'. Cette URL peut ne pas &ecirc;tre valide. Il faudra alors revenir \"manuellement\" sur l'URL de cette page.");
      }

      out.println("<P><hr>");

      String servletPath = request.getServletPath();

      out.println("<a href=\"" + servletPath + "?kronosNewIdRequest=yes\">Essayer d'obtenir un nouvel identifiant de session Internet &agrave; la dur&eacute;e</a>");

      // The link above is always printed, but a new id is only requested when the page was opened
      // through it.
      if( request.getParameter("kronosNewIdRequest") != null ) {

        String kronosNewId = DirectKit.newId();
        out.println("<br>Succ&egrave;s !<br>");
        out.println("Le nouvel ID de session Kronos est : " +
                           escapeHtml(kronosNewId) +
                           "<br>La clef pour cet ID est : " +
                           escapeHtml(DirectKit.getKey(kronosNewId)));
        return;
      }
    }
    catch( Exception e ) {
      // HTML already written stays on the page, and the error is appended after it below.
      errorString += "" + this + ".doGet(3) : Error : " + e.toString();
    }

    if( !errorString.equals("") ) {
      out.println("<font color=#FF0000>" + escapeHtml(errorString) + "</font>");
    }

    out.println("</BODY></HTML>");
  }

  /**
   * Escapes &, <, >, double quotes and single quotes so that values and error texts show as plain
   * text. For example, a<b becomes a&lt;b, and null becomes "null" through String.valueOf.
   */
  private static String escapeHtml(Object value) {
    String s = String.valueOf(value);
    StringBuffer sb = new StringBuffer(s.length());
    for( int i = 0; i < s.length(); ++i ) {
      char c = s.charAt(i);
      switch( c ) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Pour r&eacute;cup&eacute;rer dans la table des cookies &eacute;chang&eacute;s avec un navigateur le cookie nomm&eacute;
   * << <code>cookieName</code> >>
   * @param cookieName nom du cookie &agrave; r&eacute;cup&eacute;rer
   * @param request requ&ecirc;te contenant le ou les cookies &agrave; r&eacute;cup&eacute;rer
   * @return la valeur du cookie indiqu&eacute; si celui-ci a &eacute;t&eacute; trouv&eacute;.
   * Sinon, la fonction retourne <code>null</code>
   */
  public static String getCookieValue(final String cookieName, HttpServletRequest request) {

    // Stays null when no cookie matches, which doGet takes as the signal to create and store a new
    // id.
    String cookieValue = null;
    Cookie[] cookieList = request.getCookies();

    // getCookies returns null when the request carries no cookies, so the list is checked before
    // it is read.
    if( cookieList != null && cookieList.length != 0 ) {

      // The loop does not stop at a match, so when several cookies share the name, the last one
      // wins. compareTo == 0 is an exact, case-sensitive match.
      for( int i = 0; i < cookieList.length; ++i ) {
        if( cookieList[i].getName().compareTo(cookieName) == 0 ) {
          cookieValue = cookieList[i].getValue();
          Logger.log(7,
                     "Demo.getSessionTrackingId()",
                     "cookie '" + cookieName + "' = " + cookieValue);
        }
      }
    }

    if( cookieValue == null ) {
      Logger.log(7,
                 "Demo.getSessionTrackingId()",
                 "no cookie '" + cookieName + "'");
    }

    return cookieValue;
  }
}
