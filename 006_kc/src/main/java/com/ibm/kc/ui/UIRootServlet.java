package com.ibm.kc.ui;

import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.ContentResource;
import com.ibm.kc.security.SecurityUtils;
import com.ibm.kc.security.User;
import com.ibm.kc.utils.Client;
import com.ibm.kc.utils.Locales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIRootServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(UIRootServlet.class);
  /**
   * One path segment with an optional trailing slash: "/docs" and "/docs/" match, "/docs/x" does
   * not.
   */
  private static final Pattern CONTENT_SOURCE_ROOT_PATTERN = Pattern.compile("/([^/]+)/?"); //$NON-NLS-1$

  private static final Pattern IEHS_TOC_PATTERN = Pattern.compile("/([^/]+)/toc"); //$NON-NLS-1$
  private static final Pattern IEHS_TOPIC_PATTERN = Pattern.compile("/([^/]+)/rtopic/.*"); //$NON-NLS-1$
  private static final Pattern IEHS_SEARCH_PATTERN = Pattern.compile("/([^/]+)/search"); //$NON-NLS-1$

  private static final Pattern PARAM_LANG_PATTERN = Pattern.compile("lang=([^&]+)"); //$NON-NLS-1$
  private static final String PARAM_LANG_REGEXP = "lang=([^&]+)"; //$NON-NLS-1$
  private static final String PARAM_LOCALE_REPLACEMENT = "locale="; //$NON-NLS-1$

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    dispatch(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    dispatch(request, response);
  }

  /**
   * IEHS paths are checked before the agent type, so robots and unsupported clients are forwarded
   * too. Agents that are neither supported, unsupported nor robots take the supported route.
   */
  private void dispatch(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    Client.AgentSupport agentSupport = Client.detectClient(request);

    if (handleIEHS(request, response)) {
      return;
    }

    if (Client.AgentSupport.SUPPORTED.equals(agentSupport)) {
      if (!handlePrivate(request, response) && !handleContentSourceRoot(request, response)) {
        forwardToKCUI(request, response);
      }
    } else if (Client.AgentSupport.UNSUPPORTED.equals(agentSupport)) {
      request.getRequestDispatcher("/unsupported.jsp").forward(request, response); //$NON-NLS-1$
    } else if (Client.AgentSupport.ROBOT.equals(agentSupport)) {
      handleRobot(request, response);
    } else {
      if (!handlePrivate(request, response) && !handleContentSourceRoot(request, response)) {
        forwardToKCUI(request, response);
      }
    }
  }

  private void forwardToKCUI(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    boolean forwarded = false;
    if (KCConfig.getAsBoolean(KCProperties.DEVELOPMENT)) {
      // If in development environment, check for uncompressed cookie and
      // forward accordingly
      Cookie[] cookies = request.getCookies();
      if (cookies != null) {
        for (Cookie c : cookies) {
          if ("kc_source".equals(c.getName()) && "uncompressed".equals(c.getValue())) { //$NON-NLS-1$ //$NON-NLS-2$
            forwarded = true;
            request.getRequestDispatcher("/default_development.jsp").forward(request, response); //$NON-NLS-1$
            break;
          }
        }
      }
    }
    if (!forwarded) {
      request.getRequestDispatcher("/default.jsp").forward(request, response); //$NON-NLS-1$
    }
  }

  private boolean handleContentSourceRoot(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // redirect to welcome page

    String contextPath = request.getContextPath();

    String pathInfo = request.getPathInfo();
    String path = pathInfo.substring(contextPath.length());
    if (Strings.isNotBlank(path)) {
      Matcher matcher = CONTENT_SOURCE_ROOT_PATTERN.matcher(path);
      if (matcher.matches() && matcher.groupCount() == 1) {
        // forward to welcome page
        String source = matcher.group(1);

        // The container sets this attribute only on a forwarded request; otherwise it is null and
        // no query is carried over.
        String query = (String) request.getAttribute("javax.servlet.forward.query_string"); //$NON-NLS-1$

        String homepage = ContentResource.getWelcomePageHref(source);
        // With no welcome page the request falls through to the default UI.
        if (Strings.isBlank(homepage)) {
          return false;
        }
        String dispatchPath = contextPath + "/" + source + "/" + homepage; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (Strings.isNotBlank(query)) {
          dispatchPath += "?" + query; //$NON-NLS-1$
        }

        response.sendRedirect(dispatchPath);

        return true;
      }
    }
    return false;
  }

  private boolean handleIEHS(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String contextPath = request.getContextPath();
    String pathInfo = request.getPathInfo();
    // Drops as many leading characters as the context path has, the same cut made in
    // handleContentSourceRoot and handleRobot.
    String path = pathInfo.substring(contextPath.length());

    boolean isIEHSRequest = false;
    if (IEHS_TOC_PATTERN.matcher(path).matches()) {
      // /{contentSource}/toc
      isIEHSRequest = true;
    } else if (IEHS_TOPIC_PATTERN.matcher(path).matches()) {
      // /{contentSource}/rtopic/{topicID}
      isIEHSRequest = true;
    } else {
      Matcher matcher = IEHS_SEARCH_PATTERN.matcher(path);
      if (matcher.matches() && matcher.groupCount() == 1) {
        // /{contentSource}/search
        String sourceName = matcher.group(1);
        // A content source named "search" is not taken as an IEHS search, so "/search/search" is
        // not forwarded.
        isIEHSRequest = !"search".equals(sourceName); //$NON-NLS-1$
      }
    }

    if (isIEHSRequest) {
      String query = (String) request.getAttribute("javax.servlet.forward.query_string"); //$NON-NLS-1$

      // Unlike the welcome redirect, an empty but non-null query still appends "?".
      final String dispatchPath = "/api/help" + path + ((query != null) ? "?" + query : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      request.getRequestDispatcher(dispatchPath).forward(request, response);
      return true;
    }

    return false;
  }

  private void handleRobot(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // forward robots to the content API

    request.setAttribute("isRobot", Boolean.TRUE); //$NON-NLS-1$

    String contextPath = request.getContextPath();

    String pathInfo = request.getPathInfo();
    String pathInfoWithoutTrailingSlash = StringUtils.stripEnd(pathInfo, "/"); //$NON-NLS-1$
    String path = pathInfo.substring(contextPath.length());

    String query = (String) request.getAttribute("javax.servlet.forward.query_string"); //$NON-NLS-1$

    path = "/api/content" + path; //$NON-NLS-1$
    // Root means pathInfo equals the context path once trailing slashes are stripped, e.g. "/kc/"
    // with context "/kc". The root case replaces the "/api/content" path instead of extending it,
    // and drops the query.
    if (pathInfoWithoutTrailingSlash.equals(contextPath)) {
      // root path - forward to welcome page of language
      String lang = getLangParameter(query);
      lang = Locales.getUISupportedLanguage(lang);
      // "en" maps to "/welcome/welcome.html"; any other language such as "de" maps to
      // "/welcome/de/welcome.html".
      path = "en".equals(lang) ? "/welcome/welcome.html" : ("/welcome/" + lang + "/welcome.html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    } else {
      // other path - append query
      // replace 'lang' param to 'locale' param
      if (query != null) {
        query = normalizeLangParameter(query);
        path = path + "?" + query; //$NON-NLS-1$
      }
    }

    request.getRequestDispatcher(path).forward(request, response);
  }

  /**
   * Handle private user access for the request sent..
   *
   * @param request HTTPServletRequest
   * @param response HTTPServletResponse
   *
   * @return True if handled
   */
  private boolean handlePrivate(HttpServletRequest request, HttpServletResponse response) {
    String uriPath = request.getPathInfo();
    String url = request.getRequestURL().toString();
    String contextPath = request.getContextPath();
    String root = url.substring(0, (url.indexOf(contextPath) + contextPath.length() + 1));

    boolean result = false;

    // Ajax requests are never answered with the message page.
    if (uriPath != null && !isAjaxRequest(request)) {
      int privacyStatus = SecurityUtils.isPermitted(uriPath);
      String msgCode = null;

      // Only status 1 counts as restricted. The message code is "403" for an authenticated user
      // and "401" otherwise.
      if (privacyStatus == 1) {
        if (User.isAuthenticated()) {
          msgCode = String.valueOf(Response.Status.FORBIDDEN.getStatusCode());
        } else {
          msgCode = String.valueOf(Response.Status.UNAUTHORIZED.getStatusCode());
        }

        handleAppMsg(request, response, msgCode, root, "full"); //$NON-NLS-1$
        result = true;
      }
    }

    return result;
  }

  /**
   * Sets the application message parameters for the message.jsp and forwards the
   * HTTPServletRequest and HTTPServletResponse to it.
   *
   * @param request
   *          HTTPServletRequest
   * @param response
   *          HTTPServletResponse
   * @param msgCode
   *          The code of the message
   * @param rtLink
   *          Return link to be used on the message.jsp
   * @param displayType
   *          Defines how the message will appear on the page, e.g. "full"
   */
  public static void handleAppMsg(HttpServletRequest request, HttpServletResponse response, String msgCode, String rtLink, String displayType) {
    // Failures are logged, not thrown, so handlePrivate still reports the request as handled.
    try {
      request.setAttribute("msgCode", msgCode); //$NON-NLS-1$
      request.setAttribute("rtLink", rtLink); //$NON-NLS-1$
      request.setAttribute("displayType", displayType); //$NON-NLS-1$

      request.getRequestDispatcher("/message.jsp").forward(request, response); //$NON-NLS-1$
    } catch (Exception e) {
      LOG.error("handleAppMsg: {}", e.getMessage()); //$NON-NLS-1$
    }
  }

  /**
   * Identify if the HttpServletRequest was sent from an Ajax request.
   *
   * @param request
   *          HTTPServletRequest
   *
   * @return True or false according with the identification process.
   */
  private boolean isAjaxRequest(HttpServletRequest request) {
    String header = request.getHeader("X-Requested-With"); //$NON-NLS-1$
    return header != null && "XMLHttpRequest".equals(header); //$NON-NLS-1$
  }

  /**
   * Get the language query paramater from the query.
   *
   * @param query
   *          The query string
   *
   * @return The language query parameter, URL encoded
   */
  private String getLangParameter(String query) {
    if (Strings.isNotBlank(query)) {
      Matcher matcher = PARAM_LANG_PATTERN.matcher(query);
      // Returns the first lang value, still URL encoded; null when there is none.
      while (matcher.find()) {
        if (matcher.groupCount() == 1) {
          return matcher.group(1);
        }
      }
    }
    return null;
  }

  /**
   * Replace the 'lang' parameter value to be a 'locale' parameter value
   *
   * @param query
   *          The query string
   *
   * @return the new locale query parameter string, URL encoded
   */
  private String normalizeLangParameter(String query) {
    if (Strings.isNotBlank(query)) {
      Matcher matcher = PARAM_LANG_PATTERN.matcher(query);
      List<String> occurrences = new ArrayList<String>();
      // Values are collected first and replaced afterwards, so the matcher never scans a changed
      // string. Each replaceFirst hits the leftmost remaining "lang=", because a rewritten
      // "locale=" no longer matches. The n-th converted value therefore goes to the n-th
      // occurrence.
      while (matcher.find()) {
        if (matcher.groupCount() == 1) {
          String uiLocale = matcher.group(1);
          String javaLocale = Locales.of(uiLocale).toString();
          occurrences.add(javaLocale);
        }
      }
      for (String occurrence : occurrences) {
        query = query.replaceFirst(PARAM_LANG_REGEXP, PARAM_LOCALE_REPLACEMENT + occurrence);
      }
    }
    return query;
  }
}
