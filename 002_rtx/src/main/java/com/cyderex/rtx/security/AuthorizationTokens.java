/*
 * Creates and checks authorization tokens for users. computeToken builds the token from the
 * username and an HMAC-SHA1 over the username plus random bytes, keyed by the given secret key or
 * a random one. checkAuthorization finds the User whose stored token equals the given one and
 * returns null if that user is already in the session with a group set; otherwise it logs in with
 * the stored username and password. hasValidToken checks that a user bean has a token and, when a
 * token duration is configured, that its expiry lies in the future.
 */
package com.cyderex.rtx.security;

import com.google.common.io.BaseEncoding;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.ws.WSService;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class AuthorizationTokens {

    private static final String AUTHORIZATION_PREFIX = "WR_";
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    private static final String CHAR_SET = "UTF-8";
    /**
     * Supplies the random suffix of the access key and the fallback secret key.
     */
    private static final Random RANDOM = new SecureRandom();

    private AuthorizationTokens() {
        // Hide
    }

    /**
     * Compute an authorization token.
     */
    public static String computeToken(String username, String secretKey) throws RTXException {
        try {
            // The random suffix makes two tokens for the same user and key differ.
            String accessKey = username + getRandomString();
            if (StringUtils.isBlank(secretKey)) {
                // A blank key is replaced by a random one that is not kept, so no later call can
                // recompute this HMAC.
                secretKey = getRandomString();
            }

            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(CHAR_SET), HMAC_SHA1_ALGORITHM);

            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            byte[] hmacBytes = mac.doFinal(accessKey.getBytes(CHAR_SET));

            // For username "bob" the token is "WR_Ym9i:" followed by 28 base64url characters,
            // since the 20-byte HMAC-SHA1 encodes to 28 characters including padding.
            return AUTHORIZATION_PREFIX
                + BaseEncoding.base64Url().encode(username.getBytes(CHAR_SET))
                + ":"
                + BaseEncoding.base64Url().encode(hmacBytes);
        } catch (Exception e) {
            throw new RTXException("Failed to generate authorization token", e);
        }
    }

    /**
     * Check an authorization token and log in the user owning it, unless that user is already logged in.
     */
    public static UserIdentity checkAuthorization(String authToken, NavigationContext context, RTXManager rtx) throws RTXException {
        // Blank or unprefixed tokens are rejected before any database access.
        if (StringUtils.isBlank(authToken)) {
            throw new RTXException("Invalid empty authorization code");
        }
        if (!authToken.startsWith(AUTHORIZATION_PREFIX)) {
            throw new RTXException("Malformed authorization code");
        }
        try {
            DataSourceSession session = null;
            String password = null;
            String username = null;
            try {
                DomainModel domainModel = rtx.getModelService().getDomainModel();
                ClassModel userClassModel = domainModel.getClassModel("User");

                // Fetches userName and password of at most one User, with the condition on the
                // token attribute bound to authToken through the acond1 parameter.
                QueryBuilder queryBuilder = QueryBuilder.from(userClassModel.getId())
                    .select("userName", "password")
                    .maxResults(1);

                queryBuilder.selector().attributeCondition("acond1", "tokenCond").attribute("token");

                QueryContext queryContext = DefaultQueryContext.createNew();
                queryContext.set("acond1", authToken);

                session = DataSourceService.get(userClassModel.getDataSourceModel(), rtx).getDataSource()
                    .openSession(TransactionSupport.getTransactionHandler(context));

                ResultIterator<Object[]> it = session.iterate(queryBuilder.build(), queryContext);
                if (it.hasNext()) {
                    Object[] result = it.next();
                    // The code reads the OID at index 0 and the selected userName and password at
                    // indexes 1 and 2.
                    Object userOid = result[0];
                    username = ObjectUtils.toString(result[1]);
                    password = ObjectUtils.toString(result[2]);
                    // Check group
                    ScopedContext sessionContext = context.getScopedContext(Scope.SESSION);
                    String currentUserOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
                    // A session user of "0" or a different user skips this check. When the session
                    // already holds this OID and its RoleCtxParam is not "0", the method returns
                    // null and does not log in again.
                    if (userOid.equals(currentUserOid) && !"0".equals(currentUserOid)) {
                        String currentGroup = BeanHelper.asString(sessionContext.get("RoleCtxParam"));
                        if (!"0".equals(currentGroup)) {
                            // Same user already logged in with a group
                            return null;
                        }
                    }
                } else {
                    // A token matching no user fails here; the outer catch wraps this like any
                    // other error.
                    throw new RTXException("No user found with username " + username);
                }
            } finally {
                // The data source session is closed before performLogin runs.
                if (session != null) {
                    session.close();
                }
            }
            return rtx.getAuthenticationService().performLogin(username, password, context);
        } catch (Exception e) {
            // Every failure, including the RTXExceptions above, is rethrown wrapped with this
            // message.
            throw new RTXException("Unable to check authorization", e);
        }
    }

    /**
     * Compute an authorization secret key.
     */
    public static String computeSecretKey() {
        // A random UUID without its dashes, which is 32 hexadecimal characters.
        return StringUtils.remove(UUID.randomUUID().toString(), '-');
    }

    private static String getRandomString() {
        byte[] b = new byte[10];
        RANDOM.nextBytes(b);
        // The ten random bytes are decoded with the platform default charset.
        return new String(b);
    }

    public static boolean hasValidToken(Object user, Service service) throws RTXException {
        RTXManager rtx = service.getManager();
        // First check whether the token exists
        DomainModel domainModel = rtx.getModelService().getDomainModel();
        // The property to read is named by the domain model's "token" attribute; a null value
        // means no token.
        Object token = BeanHelper.getBeanProperty(user, domainModel.getAttributeModel("token").getPropertyName(), service);
        if (token == null) {
            return false;
        }

        // Finally, check whether the token has expired. If not defined consider it as valid.
        long tokenDuration = WSService.get(rtx).getUserServicesModel().getTokenDuration();
        // A duration of -1 skips the expiry check. Otherwise a missing expiry timestamp counts as
        // valid, and a set one must be strictly later than the current time.
        if (tokenDuration != -1) {
            AttributeModel tokenExpDate = domainModel.getAttributeModel("tokenExpirationDate");
            Timestamp ts = (Timestamp) BeanHelper.getBeanProperty(user, tokenExpDate.getPropertyName(), service);
            if (ts == null) {
                return true;
            }
            if (ts.getTime() > System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
        return true;
    }

}
