/*
 * Shared string constants for the runtime: names of HTTP parameters, of request, session and
 * context attributes and context parameters, special link ids, result codes, key prefixes and
 * suffixes, and marker values for null or ignored parameters. Fields of an interface are
 * implicitly public, static and final, so any class can read them as RTXConstants.NAME, and a
 * class that implements the interface can use the bare name. Each value is the exact key under
 * which data is stored and looked up, so changing one affects every reader and writer of that key.
 */
package com.cyderex.rtx;

public interface RTXConstants {

  public static final String FAKE_LINK_ID = "impl";

  public static final String RUNNING_PROFILE_CTX_PARAM_KEY = "RunningProfileCtxParam";

  public static final String WEB_APP_NAME_KEY = "webAppName";

  public static final String USER_PREFERRED_LOCALES_KEY = "USER_PREFERRED_LOCALES";

  public static final String HTTP_SERVLET_REQUEST_KEY = "HTTP_SERVLET_REQUEST";

  public static final String HTTP_SERVLET_RESPONSE_KEY = "HTTP_SERVLET_RESPONSE";

  /**
   * Request attribute to store the remote address of the client
   */
  public static final String REMOTE_ADDRESS_KEY = "com.cyderex.rtx.REMOTE_ADDRESS";

  public static final String WR_VARIABLES = "com.cyderex.rtx.VARIABLES";

  public static final String WR_CONDITIONS = "com.cyderex.rtx.CONDITIONS";

  public static final String COMPANION_ACTIVATING_LINK_KEY = "cmplink";

  public static final String IN_TRANSACTION_KEY = "com.cyderex.rtx.IN_TRANSACTION";

  public static final String IN_OPERATION_KEY = "com.cyderex.rtx.IN_OPERATION";

  public static final String RESTORE_CONTEXT_KEY = "com.cyderex.rtx.RESTORE_CONTEXT";

  public static final String IN_OPERATION_MODULE_KEY = "com.cyderex.rtx.IN_OPERATION_MODULE";

  public static final String USE_SECURE_SCHEMA_KEY = "com.cyderex.rtx.USE_SECURE_SCHEMA";

  public static final String NO_CACHE_PREFIX = "NO_CACHE";

  /**
   * These three field suffixes have no leading separator, unlike the dotted suffixes further down,
   * so they join directly onto the text before them.
   */
  public static final String BLOB_BINARY_FIELD_SUFFIX = "Binary";

  public static final String BLOB_REF_FIELD_SUFFIX = "Ref";

  public static final String CLOB_FIELD_SUFFIX = "CLOB";

  /*
   * Direction of the HTTP navigation
   */

  public static final String ASYNC_KEY = "async";

  public static final String BOXED_KEY = "boxed";

  /*
   * HTTP parameters
   */
  public static final String START_OPERATION_KEY = "so";

  public static final String FALLBACK_SITE_VIEW_KEY = "fllbck";

  public static final String LOOP_HANDLER_KEY = "com.cyderex.rtx.LOOP_HANDLER";

  public static final String DEBUG_KEY = "com.cyderex.rtx.debug";

  /*
   * Parameters communication
   */

  public static final String DEFAULT_NAVIGATED_LINK = "#default#";

  public static final String VALIDATION_FAILED_LINK = "validation-failed";

  /**
   * Like the default link id, this value is framed by # characters, while the validation-failed
   * link id is a plain word.
   */
  public static final String NON_CONTEXTUAL_NAVIGATED_LINK = "#nc-links#";

  public static final String MODEL_ELEMENT_ID_KEY = "modelElementId";

  public static final String MODEL_ELEMENT_NAME_KEY = "modelElementName";

  public static final String NO_DEFAULT_MODEL_ELEMENT_ID = "___nodefault___";

  public static final String WR_LOGIC_NS_URI = "http://www.cyderex.com/2013/WebML/Logic";

  /**
   * Relative path with no leading slash and a trailing slash.
   */
  public static final String DESCR_RELATIVE_PATH = "WEB-INF/descr/";

  /**
   * Both code prefixes end with a dot, whereas SUCCESS_CODE and ERROR_CODE are complete codes with
   * no separator.
   */
  public static final String REDIRECT_CODE_PREFIX = "redirect.";

  public static final String FORWARD_CODE_PREFIX = "forward.";

  public static final String SUCCESS_CODE = "success";

  public static final String ERROR_CODE = "error";

  public static final String RESULT_CODE_PROPERTY = "resultCode";

  public static final String SEARCH_SCORE_PROPERTY = "searchScore";

  public static final String MULTI_SESSION_ID = "msessionId";

  /**
   * These four context parameter keys, like the running-profile key above, share the CtxParam
   * ending.
   */
  public static final String LANGUAGE_CTX_PARAM_KEY = "LanguageISOCtxParam";

  public static final String COUNTRY_CTX_PARAM_KEY = "CountryISOCtxParam";

  public static final String CURRENT_USER_CTX_PARAM_KEY = "UserCtxParam";

  public static final String CURRENT_ROLE_CTX_PARAM_KEY = "RoleCtxParam";

  public static final String NAVIGATION_ID_KEY = "nav";

  /**
   * Context attribute to store the secondary navigation id
   */
  public static final String SECONDARY_NAVIGATION_ID_KEY = "com.cyderex.rtx.SECONDARY_NAVIGATION_ID_KEY";

  /**
   * Request parameter containing the id of a link to validate
   */
  public static final String VALIDATED_LINK_ID_KEY = "com.cyderex.rtx.VALIDATED_LINK_ID_KEY";

  public static final String PAGE_FORM_BEAN_KEY = "com.cyderex.rtx.PAGE_FORM_BEAN";

  public static final String REFRESH_FORM_BEAN_MODE_KEY = "REFRESH_FORM_BEAN_MODE";

  public static final String PAGE_ID_KEY = "com.cyderex.rtx.PAGE";

  /**
   * The five suffixes from here on each begin with a dot. REFRESH_ALL_SUFFIX starts with the text
   * of REFRESH_SUFFIX, so a name ending in ".refresh-form-all" does not satisfy
   * endsWith(REFRESH_SUFFIX) but does contain it; a contains or indexOf test on the shorter suffix
   * matches both.
   */
  public static final String PREVIOUS_VALUE_SUFFIX = ".prev";

  public static final String REDIRECT_SUFFIX = ".redirect";

  public static final String REFRESH_SUFFIX = ".refresh-form";

  public static final String REFRESH_ALL_SUFFIX = ".refresh-form-all";

  public static final String AUTO_LINK_SUFFIX = ".auto-link";

  public static final String PAGE_ACTIONS = "com.cyderex.rtx.PAGE_ACTIONS";

  /**
   * The value ends in CREDENTIAL, singular, although the constant name is plural; lookups use the
   * value.
   */
  public static final String REMEMBER_CREDENTIALS = "com.cyderex.rtx.REMEMBER_CREDENTIAL";

  public static final String CHANGED_ALTERNATIVE_IDS_KEY = "com.cyderex.rtx.CHANGED_ALTERNATIVE_IDS_KEY";

  public static final String CURRENT_ROLE_CHANGED_KEY = "com.cyderex.rtx.CURRENT_ROLE_CHANGED";

  /**
   * The user and role constants share the value "0", so the string alone does not tell which of
   * the two it denotes.
   */
  public static final String EVERYONE_USER_OID = "0";

  public static final String EVERYONE_ROLE_OID = "0";

  /**
   * Context attribute that keeps track of the current asynchronous site view
   * home page.
   */
  public static final String START_PAGE_CHANGED_KEY = "com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY";

  /**
   * Ends with a dot, so a name can follow it directly.
   */
  public static final String TRANSACTION_PREFIX = "com.cyderex.rtx.TRANSACTION.";

  /*
   * Set of service storing information in session not to be synchronized
   * according to clustering
   */
  public static final String VOLATILE_RESOURCES = "com.cyderex.rtx.VOLATILE_RESOURCES";

  public static final String SERVLET_CONTEXT = "SERVLET_CONTEXT";

  public static final String UPDATED_SESSION_PARAMS = "com.cyderex.rtx.UPDATED_SESSION_PARAMS";

  public static final String PAGE_SERVICE = "com.cyderex.rtx.PAGE_SERVICE";

  public static final String CLEAR_SESSION = "CLEAR_SESSION";

  public static final String INVALIDATE_SESSION = "INVALIDATE_SESSION";

  public static final String RENEW_SESSION = "RENEW_SESSION";

  public static final String PAGE_REPLACED = "com.cyderex.rtx.PAGE_REPLACED";

  /**
   * Parameter to ignore on the target page
   */
  public static final String IGNORE_PARAM_VALUE = new String(
      new char[] { (char) 1 });

  /*
   * Null value constants
   */
  public static final String NULL_URL_FRAGMENT_VALUE = "-";

  /**
   * Distinct from the URL-fragment marker "-" just above, so code that tests for a null marker has
   * to pick the one for its context.
   */
  public static final String NULL_PARAMETER_VALUE = "$$NULL$$";

  public static final String VIRTUAL_UPLOAD_DIR = "virtual";

  public static final String TARGET_URL_NAME_FRAGMENT = "targetURLName";

}
