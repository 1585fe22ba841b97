package com.cyderex.rtx;

public interface RTXConstants {

  // context keys used in request context
  public static final String WR_CONDITIONS = "com.cyderex.rtx.CONDITIONS";
  public static final String WR_VARIABLES = "com.cyderex.rtx.VARIABLES";
  public static final String USER_PREFERRED_LOCALES_KEY = "USER_PREFERRED_LOCALES";
  public static final String WR_REQUEST_PARAMETERS = "com.cyderex.rtx.WR_REQUEST_PARAMETERS";
  public static final String WR_SERVICE_MODE = "com.cyderex.rtx.WR_SERVICE_MODE";
  public static final String LOOP_HANDLER_KEY = "com.cyderex.rtx.LOOP_HANDLER";
  public static final String HTTP_SERVLET_REQUEST_KEY = "HTTP_SERVLET_REQUEST";
  public static final String HTTP_SERVLET_RESPONSE_KEY = "HTTP_SERVLET_RESPONSE";
  public static final String SERVLET_CONTEXT = "SERVLET_CONTEXT";

  // fixed request parameters
  public static final String MULTI_SESSION_ID = "msid";
  public static final String LINK_ID_KEY = "link";
  public static final String FAKE_LINK_ID = "impl";
  public static final String ASYNC_KEY = "async";
  public static final String COMPANION_ACTIVATING_LINK_KEY = "cmplink";
  public static final String NAVIGATION_ID_KEY = "nav";
  public static final String MODULE_NAME_KEY = "moduleName";
  public static final String WEB_APP_NAME_KEY = "webAppName";
  public static final String MODULE_CONTEXT_KEY = "mc";
  public static final String MODULE_ID_KEY = "moduleId";
  public static final String AJAX_KEY = "ajax";
  public static final String BOXED_KEY = "boxed";
  public static final String FALLBACK_SITE_VIEW_KEY = "fllbck";
  public static final String START_PAGE_KEY = "sp";
  public static final String START_OPERATION_KEY = "so";
  public static final String START_MODULE_CONTEXT_KEY = "smc";
  public static final String AJAX_REFRESH_KEY = "ajaxRefresh";

  // session keys
  public static final String VALIDATED_LINK_ID_KEY = "com.cyderex.rtx.VALIDATED_LINK_ID_KEY";
  public static final String CURRENT_GROUP_CHANGED_KEY = "com.cyderex.rtx.CURRENT_GROUP_CHANGED";
  public static final String IN_TRANSACTION_KEY = "com.cyderex.rtx.IN_TRANSACTION";
  public static final String USE_SECURE_SCHEMA_KEY = "com.cyderex.rtx.USE_SECURE_SCHEMA";
  public static final String UPDATED_SESSION_PARAMS = "com.cyderex.rtx.UPDATED_SESSION_PARAMS";
  public static final String DEBUG_KEY = "com.cyderex.rtx.debug";
  public static final String SECONDARY_NAVIGATION_ID_KEY = "com.cyderex.rtx.SECONDARY_NAVIGATION_ID_KEY";
  public static final String REMOTE_ADDRESS_KEY = "com.cyderex.rtx.REMOTE_ADDRESS";
  public static final String RESTORE_CONTEXT_KEY = "com.cyderex.rtx.RESTORE_CONTEXT";
  public static final String COUNTRY_CTX_PARAM_KEY = "CountryISOCtxParam";
  public static final String LANGUAGE_CTX_PARAM_KEY = "LanguageISOCtxParam";
  public static final String RUNNING_PROFILE_CTX_PARAM_KEY = "RunningProfileCtxParam";
  public static final String CURRENT_USER_CTX_PARAM_KEY = "UserCtxParam";
  public static final String CURRENT_GROUP_CTX_PARAM_KEY = "GroupCtxParam";

  public static final String START_PAGE_CHANGED_KEY = "com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY";
  public static final String IN_OPERATION_KEY = "com.cyderex.rtx.IN_OPERATION";
  public static final String ACTUAL_PAGE_TARGET_REF = "com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF";
  public static final String DESCR_RELATIVE_PATH = "WEB-INF/descr/";
  public static final String MULTI_PAGE_STATE_KEY = "com.cyderex.rtx.MULTI_PAGE_STATE_KEY";
  public static final String REFRESH_FORM_BEAN_MODE_KEY = "REFRESH_FORM_BEAN_MODE";
  public static final String PAGE_FORM_BEAN_KEY = "com.cyderex.rtx.PAGE_FORM_BEAN";
  public static final String PAGE_SERVICE = "com.cyderex.rtx.PAGE_SERVICE";
  public static final String VIRTUAL_FILES_KEY = "com.cyderex.rtx.VIRTUAL_FILES";
  public static final String BROKEN_CHAIN = "com.cyderex.rtx.RTXConstants.BROKEN_CHAIN";
  public static final String BLOB_REF_FIELD_SUFFIX = "Ref";
  public static final String BLOB_BINARY_FIELD_SUFFIX = "Binary";
  public static final String CLOB_FIELD_SUFFIX = "CLOB";
  
  public static final String IN_OPERATION_MODULE_KEY = "com.cyderex.rtx.IN_OPERATION_MODULE";
  public static final String REMEMBER_CREDENTIALS = "com.cyderex.rtx.REMEMBER_CREDENTIAL";
  public static final String PREVIOUS_VALUE_SUFFIX = ".prev";
  public static final String TRANSACTION_PREFIX = "com.cyderex.rtx.TRANSACTION.";
  public static final String FORWARD_CODE_PREFIX = "forward.";
  public static final String REDIRECT_CODE_PREFIX = "redirect.";
  public static final String AUTO_LINK_SUFFIX = ".auto-link";
  public static final String REDIRECT_SUFFIX = ".redirect";
  public static final String REFRESH_SUFFIX = ".refresh-form";
  public static final String REFRESH_ALL_SUFFIX = ".refresh-form-all";
  public static final String NON_CONTEXTUAL_NAVIGATED_LINK = "#nc-links#";
  public static final String DEFAULT_NAVIGATED_LINK = "#default#";
  public static final String TARGET_URL_NAME_FRAGMENT = "targetURLName";
  public static final String SEARCH_SCORE_PROPERTY = "searchScore";
  public static final String RESULT_CODE_PROPERTY = "resultCode";
  public static final String OPERATION_CHAIN_PROPAGATED_PARAMS = "com.cyderex.rtx.OPERATION_CHAIN_PROPAGATED_PARAMS";
  public static final String OPERATION_CHAIN_LINK_HISTORY = "com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY";
  public static final String PAGE_ACTIONS = "com.cyderex.rtx.PAGE_ACTIONS";
  public static final String WS_INPUT_DOC_KEY = "wsInputDocument";
  public static final String WS_OUTPUT_DOC_KEY = "wsOutputDocument";
  public static final String WS_RESPONSE_CONTENT_TYPE = "wsResponseContentType";
  public static final String WS_ERROR_RESPONSE_CONTENT_TYPE = "wsErrorResponseContentType";
  public static final String WS_FORM_DATA_STRING_PARTS = "wsFormDataStringParts";
  public static final String WS_FORM_DATA_FILE_PARTS = "wsFormDataFileParts";
  public static final String WS_INPUT_ATTACHMENT_BLOBS_KEY = "wsInputAttachmentBlobs";
  public static final String WS_INPUT_ATTACHMENT_CIDS_KEY = "wsInputAttachmentCids";
  public static final String WS_OUTPUT_ATTACHMENT_BLOBS_KEY = "wsOutputAttachmentBlobs";
  public static final String WS_OUTPUT_ATTACHMENT_CIDS_KEY = "wsOutputAttachmentCids";
  public static final String SOAP_VERSION_KEY = "com.cyderex.rtx.SOAP_VERSION";
  public static final int LOG_ABBREVIATE_WIDTH = 300;
  public static final String EVERYONE_USER_OID = "0";
  public static final String EVERYONE_GROUP_OID = "0";
  public static final String NO_DEFAULT_MODULE_ID = "___nodefault___";
  public static final String PAGE_ID_KEY = "com.cyderex.rtx.PAGE";
  public static final String VIRTUAL_UPLOAD_DIR = "virtual";
  public static final String NO_CACHE_PREFIX = "NO_CACHE";
  public static final String PAGE_REPLACED = "com.cyderex.rtx.PAGE_REPLACED";
  public static final String NULL_PARAMETER_VALUE = "$$NULL$$";
  public static final String IGNORE_PARAM_VALUE = new String(new char[]{'\u0001'});
  public static final String NULL_URL_FRAGMENT_VALUE = "-";
  public static final String VALIDATION_FAILED_LINK = "validation-failed";
  public static final String JSON_CONTENT_TYPE = "json";
  public static final String XML_CONTENT_TYPE = "xml";
  public static final String INVALIDATE_SESSION = "INVALIDATE_SESSION";
  public static final String CLEAR_SESSION = "CLEAR_SESSION";
  public static final String RENEW_SESSION = "RENEW_SESSION";
  public static final String WS_OPERATION_MODEL_KEY = "com.cyderex.rtx.WS_OPERATION_MODEL";
  public static final String SUCCESS_CODE = "success";
  public static final String ERROR_CODE = "error";

}
