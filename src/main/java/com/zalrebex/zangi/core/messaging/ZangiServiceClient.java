/*
 * Posts requests to the account service over HTTP and returns each reply parsed from JSON into the
 * caller's result type, or null on any failure. Each endpoint method fills a map of form fields
 * and passes it to requestService. requestService either posts directly through one shared
 * HttpClient, whose cookie store holds the session cookie set by setCookie, or hands the request
 * to ZangiWrapper under a random id. In the second case it blocks until ResponseCallback fills the
 * matching ResponseHolder or 20 seconds pass. Contact uploads send a raw JSON body through
 * getResponse instead, and several methods swap the client's params around their own request.
 */
package com.zalrebex.zangi.core.messaging;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.model.translation.JsonRpcRequest;
import com.zalrebex.zangi.core.model.translation.JsonRpcResponse;
import com.zalrebex.zangi.core.model.translation.LanguagePreferences;
import com.zalrebex.zangi.core.model.translation.TranslationJob;
import com.zalrebex.zangi.core.model.translation.TranslationRequest;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests on BMS server
 */
public class ZangiServiceClient implements com.zalrebex.zangi.core.services.BaseService {

    private static final String TAG = ZangiServiceClient.class.getCanonicalName();

    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that sees a
     * non-null instance also sees it fully constructed.
     */
    private volatile static ZangiServiceClient instance = null;

    /**
     * The first call builds the client, which also registers the response callback with
     * ZangiWrapper. Later calls return the same object without taking the lock.
     */
    public static ZangiServiceClient getInstance() {
        if (instance == null) {
            synchronized (ZangiServiceClient.class) {
                if (instance == null) {
                    instance = new ZangiServiceClient();
                }
            }
        }

        return instance;
    }

    /**
     * One holder is made per proxied request and is also the monitor that request waits on. body
     * stays null until the callback fills it, so null means "no reply yet" and, after the wait
     * ends, "timed out".
     */
    static class ResponseHolder {
        public String body = null;
    }

    /**
     * Maps each proxied request id to its holder. requestService adds the entry before sending and
     * removes it in its finally block; the callback removes it on delivery. The map is
     * synchronized because the waiting thread is blocked while the reply is delivered, so delivery
     * happens on another thread.
     */
    static Map<String, ResponseHolder> pendingResponses = Collections.synchronizedMap(new HashMap<String, ResponseHolder>());


    /**
     * Used by every direct post. Its cookie store holds the one session cookie installed by
     * setCookie. Its params are replaced by the contact upload methods and by getLocation.
     */
    DefaultHttpClient httpClient;
    /**
     * One context is reused for every direct post, so state kept in it carries from one request to
     * the next.
     */
    HttpContext httpContext;

    static class ResponseCallback implements com.zalrebex.zangi.core.wrapper.RequestCallBack {

        @Override
        public void onResponse(String id, String body) {
            // Removing rather than reading hands each reply over at most once. A reply whose id
            // was already removed by a finished or timed-out requestService gets null here and is
            // dropped.
            ResponseHolder holder = pendingResponses.remove(id);
            if (holder != null) {
                // The body is stored under the holder's lock, so a waiter that has not yet entered
                // wait() sees it and does not wait.
                synchronized (holder) {
                    holder.body = body;
                    holder.notifyAll();
                }
            }
        }
    }

    /**
     * Connect and read timeouts are 20000 ms each. The contact uploads lift them for their own
     * request only; getLocation installs the same values again.
     */
    protected ZangiServiceClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        httpClient = new DefaultHttpClient(httpParams);
        httpContext = new BasicHttpContext();

        // Each construction points the wrapper's callback at a new ResponseCallback. All
        // ResponseCallback objects share the static pendingResponses map, so replies reach
        // whichever request registered the id.
        ZangiWrapper.setRequestCallBack(new ResponseCallback());

    }

    /**
     * Expects text holding a quote-colon-quote separator followed by a Set-Cookie style value and
     * two closing characters. For {"cookie":"sid=ab12; Path=/; Secure"}, the text after the
     * separator is sid=ab12; Path=/; Secure"} and dropping the last two characters leaves
     * sid=ab12; Path=/; Secure. That yields a cookie named sid with value ab12, path / and the
     * secure flag set.
     */
    public void setCookie(String cookie) {
        // Without the separator no cookie can be parsed. The method instead registers again, using
        // the stored username and the stored password (or the default password), and ignores the
        // result.
        if (cookie.split("\":\"").length < 2) {

            String userName = com.zalrebex.zangi.AppComponents.getInstance().getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
            String password = com.zalrebex.zangi.AppComponents.getInstance().getConfigService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", com.zalrebex.zangi.core.util.ConfigDefaults.DEFAULT_PASSWORD);
            String version = "4.3.0";

            register(userName, password, version );

        } else {
        // Only the piece after the first separator is kept; text after any further separator is
        // dropped.
        cookie = cookie.split("\":\"")[1];
        // The first ';'-separated part must hold an '=', or reading nameValuePair[1] throws. Only
        // the text between the first and second '=' becomes the value.
        String[] parts = cookie.substring(0, cookie.length() - 2).split(";");

        String[] nameValuePair = parts[0].split("=");
        String name = nameValuePair[0].trim();

        String value = nameValuePair[1].trim();

        BasicClientCookie clientCookie = new BasicClientCookie(name, value);

        // Attributes start at index 1, after the name=value pair. HttpOnly is skipped, Secure
        // needs no value, and any other attribute without exactly one '=' is ignored.
        for (int i = 1; i < parts.length; ++i) {
            String[] pair = parts[i].trim().split("=");

            String paramName = pair[0].trim();

            if (paramName.equalsIgnoreCase("httponly")) {
                continue;
            } else if (paramName.equalsIgnoreCase("secure")) {
                clientCookie.setSecure(true);
            } else if (pair.length != 2) {
                continue;
            } else {
                String paramValue = pair[1].trim();

                if (paramName.equalsIgnoreCase("max-age")) {
                    // Seconds. A non-numeric value makes parseLong throw out of setCookie.
                    long maxAge = Long.parseLong(paramValue);
                    // Example: Max-Age=3600 gives an expiry 3,600,000 ms after the current time.
                    // Max-Age=0 expires the cookie at once.
                    clientCookie.setExpiryDate(new Date(maxAge * 1000 + System.currentTimeMillis()));
                } else if (paramName.equalsIgnoreCase("domain")) {
                    // Any domain set here is overwritten below by the host the posts are actually
                    // sent to.
                    clientCookie.setDomain(paramValue);
                } else if (paramName.equalsIgnoreCase("path")) {
                    clientCookie.setPath(paramValue);
                } else if (paramName.equalsIgnoreCase("comment")) {
                    clientCookie.setComment(paramValue);
                }

            }

        }

        String[] nameParts = java.net.URI.create(withServiceHost("https://bms.provider.example/")).getAuthority().split(":");

        if (nameParts.length > 0) {
            clientCookie.setDomain(nameParts[0]);
        } else {
            clientCookie.setDomain("bms.provider.example");
        }

        // Clearing first leaves the store holding only this cookie, so an older session cookie is
        // not sent alongside it.
        clearCookies();

        httpClient.getCookieStore().addCookie(clientCookie);

        AppLogger.info(TAG, "Http cookie set");

    }

    }

    /**
     * The URL with the host of the service host setting (AppConstants.serviceHostKey) in place of
     * the service's hosts, such as "http://127.0.0.1:8080/services/v2/sendsms"; unset, the URL.
     */
    public static String withServiceHost(String url) {
        String host = com.zalrebex.zangi.AppComponents.getInstance().getConfigService().getString(AppConstants.serviceHostKey, null);
        // The host setting must include a scheme, because the regex match consumes the scheme too.
        // The setting is passed to replaceFirst as replacement text, so a '$' or '\' in it is read
        // as a group reference. URLs on any other host come back unchanged.
        return host == null ? url : url.replaceFirst("^https?://(bms\\.provider\\.example|messenger\\.example|provider\\.example|www\\.deepl\\.com)", host);
    }

    /**
     * Clear cookies.
     */
    public void clearCookies() {
        // Afterwards direct posts carry no session cookie until setCookie runs again.
        httpClient.getCookieStore().clear();

    }


    /**
     * Synchronized on the client, like sendPostRaw, so direct posts through the shared client and
     * context run one at a time. The reply body is read fully into bytes; a null response yields
     * null.
     */
    protected synchronized byte[] sendPost(String url, Object param) throws IOException {
        // Set on every call because the contact methods and getLocation install fresh params
        // objects that lack this policy.
        httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);

        HttpPost post = new HttpPost(withServiceHost(url));

        post.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        post.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        post.setHeader("Accept-Charset", "utf-8");

        // A parameter that is neither a String nor a Map gives a null entity, so the POST goes out
        // with no body.
        HttpEntity entity = buildEntity(param);
        post.setEntity(entity);

        HttpResponse response = httpClient.execute(post, httpContext);

        if (response != null) {
            return EntityUtils.toByteArray(response.getEntity());
        } else {
            return null;
        }
    }

    /**
     * A String becomes a UTF-8 text body. A Map becomes a UTF-8 form body, with its pairs in the
     * map's iteration order. The Map's values must be Strings, or the cast inside the loop throws
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private HttpEntity buildEntity(Object val) throws IOException {

        HttpEntity entity = null;

        if (val instanceof String)
            entity = new StringEntity((String) val, "utf-8");
        else if (val instanceof Map) {
            List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();

            Map<String, String> map = (Map<String, String>) val;

            Set<Entry<String, String>> set = map.entrySet();
            for (Entry<String, String> v : set) {
                args.add(new BasicNameValuePair(v.getKey(), v.getValue()));
            }

            entity = new UrlEncodedFormEntity(args, "utf-8");
        }

        return entity;
    }

    /**
     * Sends the string's bytes as the body with no form encoding. getBytes uses the platform
     * default charset and no content type is set. Holds the same lock as sendPost.
     */
    protected synchronized byte[] sendPostRaw(String url, String param) throws IOException {
        httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);

        HttpPost post = new HttpPost(withServiceHost(url));

        post.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        post.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        post.setHeader("Accept-Charset", "utf-8");


        byte[] i = param.getBytes();
        ByteArrayEntity entity = null;
        entity = new ByteArrayEntity(i);
        post.setEntity(entity);

        HttpResponse response = null;
        response = httpClient.execute(post, httpContext);

        if (response != null) {
            return EntityUtils.toByteArray(response.getEntity());
        } else {
            return null;
        }
    }

    /**
     * Used by the contact upload methods to post a raw JSON body directly. Any exception,
     * including a null reply, is logged and turns into a null result, so the method never returns
     * an exception to the caller.
     */
    protected <T> T getResponse(String serviceURL, String jsonObj, TypeReference<T> type) {
        Object result;
        try {
            ObjectMapper mapper = new ObjectMapper();

            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

            AppLogger.debug(TAG,"!!!!!getResponse HTTP start URL=" + serviceURL);
            byte[] tmp = sendPostRaw(serviceURL, jsonObj);

            // Decoded only for the debug log; parsing below works on the raw bytes.
            String res = new String(tmp);

            AppLogger.debug(TAG,"!!!!!getResponse HTTP end =" + res);

            result = mapper.readValue(tmp, type);
        } catch (Exception ex) {
            // Some exceptions carry no message. A fixed label is logged instead so the error line
            // is never empty.
            String msg = ex.getMessage();
            if (msg == null)
                msg = "NullPointerException";

            AppLogger.error(TAG, msg);
            AppLogger.info(TAG, msg, ex);
            result = null;
        }

        return (T) result;
    }

    /**
     * With viaproxy false, the fields go out as a form (or a String as text) through sendPost.
     * With viaproxy true, they are serialized to JSON and handed to ZangiWrapper. Both paths log
     * exceptions and return null instead of throwing, and unknown JSON fields are ignored.
     */
    protected <T> T requestService(String serviceURL, Object jsonObj, TypeReference<T> type, boolean viaproxy) {

        if (!viaproxy) {
            try {
                ObjectMapper mapper = new ObjectMapper();

                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                AppLogger.debug(TAG,"!!!!!getResponse HTTP start URL=" + serviceURL);
                byte[] tmp = sendPost(serviceURL, jsonObj);

                String res = new String(tmp);

                AppLogger.debug(TAG,"!!!!!getResponse HTTP end =" + res);

                // Detects an expired session by this phrase in the reply text and tells the
                // engine. The reply is still parsed and returned.
                if(res.contains("User is not logged in")) {
                    com.zalrebex.zangi.AppComponents.getInstance().getEngine().handleNotLoggedIn();
                }

                return mapper.readValue(tmp, type);
            } catch (Exception ex) {
                String msg = ex.getMessage();
                if (msg == null)
                    msg = "NullPointerException";

                AppLogger.error(TAG, msg);
                AppLogger.info(TAG, msg, ex);
            }
        } else {
            // Sending via proxy

            String urlId = java.util.UUID.randomUUID().toString();

            try {
                // Nothing is sent while the engine is disconnected, so proxied calls return null
                // at once.
                if (!com.zalrebex.zangi.AppComponents.getInstance().getEngine().isConnected()) {
                    AppLogger.debug(TAG,"!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                    return null;
                }

                ResponseHolder holder = new ResponseHolder();

                ObjectMapper mapper = new ObjectMapper();
                // On this path the whole field map becomes one JSON object, such as
                // {"number":"123"}, rather than form fields.
                String jsonText = mapper.writeValueAsString(jsonObj);

                // The holder is registered under the fresh UUID before the request is sent, so
                // even an immediate reply finds it.
                pendingResponses.put(urlId, holder);
                AppLogger.debug(TAG,"!!!!!getResponse RTMP start URL=" + serviceURL);

                // The host rewrite applies on this path too.
                ZangiWrapper.httpRequest(urlId, withServiceHost(serviceURL), jsonText);

                // Wait until the callback delivers the response or the timeout expires
                long timeout = 20000;
                synchronized (holder) {
                    // A body delivered before this point is seen at once; a spurious wakeup
                    // waits again for the rest of the time. Without a body, the check below
                    // returns null.
                    long end = System.currentTimeMillis() + timeout;
                    while (holder.body == null && System.currentTimeMillis() < end) {
                        // Math.max keeps the timeout at 1 ms or more. When the deadline has just
                        // passed, end minus now can be 0, and wait(0) would wait with no limit.
                        holder.wait(Math.max(1, end - System.currentTimeMillis()));
                    }
                }

                AppLogger.debug(TAG,"!!!!!getResponse RTMP end");

                // Unknown fields are ignored, as on the direct path.
                mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                if (holder.body == null)
                    return null;


                return mapper.readValue(holder.body, type);
            } catch (Exception ex) {
                String msg = ex.getMessage();
                if (msg == null)
                    msg = "NullPointerException";

                AppLogger.error(TAG, msg);
                AppLogger.info(TAG, msg, ex);
            } finally {
                // Removing the id here, on success, timeout or error, means a reply that arrives
                // later finds no holder and is dropped.
                pendingResponses.remove(urlId);
            }

        }

        return null;

    }

    /**
     * Both branches post the same URL with the same fields, so the reseller flag does not change
     * this request.
     */
    public ServiceResult<String> checkNumber(String phoneNumber, String countryCode, boolean viaproxy) {

        HashMap<String, String> args = new HashMap<String, String>();
        args.put("countryCode", countryCode);

        String serviceUrl;
        if (com.zalrebex.zangi.core.util.AppConstants.USE_RESELLER_API) {
            serviceUrl = "https://bms.provider.example/services/v2/checknumber/bm";
            args.put("username", phoneNumber);
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, viaproxy);
        } else {
            serviceUrl = "https://bms.provider.example/services/v2/checknumber/bm";
            args.put("username", phoneNumber);
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, viaproxy);
        }
    }

    /**
     * Registers the user
     */
    public ServiceResult<LoginResultItem> register(String userName, String password, String version ) {
        // Always posts directly. The reseller branch uses its own endpoint and adds an empty
        // reseller field; the other branch sends only username, password, version and the android
        // marker.
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("password", password);
        args.put("version", version);

        String serviceUrl;

        args.put("username", userName);

        args.put("android", "1");

        if (AppConstants.USE_RESELLER_API) {
            serviceUrl = "https://bms.provider.example/services/v2/register3";
            args.put("reseller", "");
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        } else {
            serviceUrl = "https://bms.provider.example/services/v2/register/bm";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        }

    }

    /**
     * The list travels as one JSON array string in the contacts form field. setContactsBlocked
     * posts to the same endpoint and reads the result as a list of strings instead.
     */
    public ServiceResult<Boolean> blockContacts(List<String> contacts, String action, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(contacts);
        args.put("contacts", jsonStr);
        args.put("action", action);

        String serviceUrl = "https://bms.provider.example/services/v2/blockcontacts";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);
    }

    public ServiceResult<String> addReseller(String reseller, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        // Only the reseller value is sent.
        args.put("reseller", reseller);


        String serviceUrl = "https://bms.provider.example/services/v2/addReseller";


        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, byProxy);
    }

    public ServiceResult<Boolean> chargeCard(String refCode, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        // The refCode argument is sent under the field name card.
        args.put("card", refCode);

        String serviceUrl = "https://bms.provider.example/services/v2/chargingCard";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);
    }

    public ServiceResult<List<String>> setContactsBlocked(List<String> contacts, String action, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(contacts);
        args.put("contacts", jsonStr);
        args.put("action", action);

        String serviceUrl = "https://bms.provider.example/services/v2/blockcontacts";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<List<String>>>() {
        }, byProxy);
    }

    public ServiceResult<RateRequestItem> getRatesByPhone(String phoneNumber, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();

        // The phone number goes into the URL path as given, and the form is empty.
        String serviceUrl = "https://messenger.example/rates/getPrices_Phone/" + phoneNumber;

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<RateRequestItem>>() {
        }, byProxy);
    }

    public ServiceResult<CallBackCallOutPriceName> getCallPrice(String number, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();

        args.put("number", number);
        String serviceUrl = "https://bms.provider.example/services/v2/getCallPrice";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
        }, byProxy);
    }

    public ServiceResult<CountryPriceItem> getCountryPrices(String country, String phoneNumber, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        args.put("country", country);
        // The phone number goes into the path, and the country goes in the form.
        String serviceUrl = "https://messenger.example/rates/getPrices_PhoneCountry/" + phoneNumber;

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<CountryPriceItem>>() {
        }, byProxy);
    }

    public ServiceResult<Boolean> shareSticker(String name, String action, String id, String fbId, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        // The name argument is sent as username and the id argument as stId.
        args.put("username", name);
        args.put("action", action);
        args.put("stId", id);
        args.put("fbId", fbId);
        String serviceUrl = "https://bms.provider.example/services/fb/stshare";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);
    }

    public ServiceResult<Boolean> shareToFriends(List<ListItem> friends, ListItem user, String promotionId, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        // Both the friends list and the user are serialized to JSON strings and sent as form
        // fields.
        args.put("friends", mapper.writeValueAsString(friends));
        args.put("user", mapper.writeValueAsString(user));
        args.put("promotionId", promotionId);
        String serviceUrl = "https://provider.example/services/fb/share";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);
    }

    public ServiceResult<Boolean> isUserRegistered(String number, boolean byProxy) {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("number", number);

        String serviceUrl = "https://bms.provider.example/services/v2/isuserregistered";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);
    }

    public ServiceResult<String> setVerify(String userName, String password, String verifyCode, boolean byProxy) {
        HashMap<String, String> args = new HashMap<String, String>();


        args.put("username", userName);
        // password must not be null. An empty password leaves the field out, so only username and
        // verifycode are sent. Both branches post to the same URL.
        if (password.length() != 0)
            args.put("password", password);
        args.put("verifycode", verifyCode);

        String serviceUrl;

        if (AppConstants.USE_RESELLER_API) {
            serviceUrl = "https://bms.provider.example/services/v2/setverify/bm";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, byProxy);
        } else {
            serviceUrl = "https://bms.provider.example/services/v2/setverify/bm";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, byProxy);
        }
    }

    public ServiceResult<String> setVerifyCall(String userName, String password, String verifyCode, boolean byProxy) {
        HashMap<String, String> args = new HashMap<String, String>();


        args.put("username", userName);
        // The same rule as setVerify applies: an empty password is omitted, and both branches send
        // the same request.
        if (password.length() != 0)
            args.put("password", password);
        args.put("verifycode", verifyCode);

        String serviceUrl;

        if (AppConstants.USE_RESELLER_API) {
            serviceUrl = "https://bms.provider.example/services/v2/setverifycall";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, byProxy);
        } else {
            serviceUrl = "https://bms.provider.example/services/v2/setverifycall";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, byProxy);
        }
    }

    public ServiceResult<List<Integer>> getMyStickers(boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/getmystickers";

        HashMap<String, String> args = new HashMap<String, String>();

        // Sends an empty form; the request carries only the session cookie from the store, if one
        // is set.
        return requestService(serviceUrl, args, new TypeReference<ServiceResult<List<Integer>>>() {
        }, byProxy);
    }

    public ServiceResult<StickersServiceResultItem> getStickerPackageByTab(String tab, String osVersion, String language, String country, boolean byProxy) {

        String serviceUrl = "https://bms.provider.example/services/v2/packagebycountryvirus";

        HashMap<String, String> args = new HashMap<String, String>();
        args.put("language", language);
        args.put("country", country);
        args.put("tab", tab);
        args.put("os", osVersion);
        // Shares an endpoint with getStickerPackageByLanguage; this version also sends the tab
        // field.
        return requestService(serviceUrl, args, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, byProxy);
    }

    public ServiceResult<StickersServiceResultItem> getStickerPackageByLanguage(String language, String country, String osVersion, boolean byProxy) {

        String serviceUrl = "https://bms.provider.example/services/v2/packagebycountryvirus";

        HashMap<String, String> args = new HashMap<String, String>();
        args.put("language", language);
        args.put("country", country);
        args.put("os", osVersion);

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, byProxy);
    }

    public ServiceResult<List<String>> getStickerCountries(boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/getStickersCountry";

        HashMap<String, String> args = new HashMap<String, String>();

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<List<String>>>() {
        }, byProxy);
    }

    /**
     * byProxy comes before osVersion in this signature, unlike the other sticker calls, so callers
     * must watch the argument order.
     */
    public ServiceResult<StickerListItem> getStickerPackageItems(String stickerRefNumber, String language, boolean byProxy, String osVersion) {

        String serviceUrl = "https://bms.provider.example/services/v2/getpackage";

        HashMap<String, String> args = new HashMap<String, String>();
        args.put("stickerPackageId", stickerRefNumber);
        args.put("language", language);
        args.put("os", osVersion);


        return requestService(serviceUrl, args, new TypeReference<ServiceResult<StickerListItem>>() {
        }, byProxy);
    }

    public ServiceResult<Boolean> getAndroidPayments(String refno, boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/androidpayments";

        HashMap<String, String> args = new HashMap<String, String>();
        // The refno argument is sent under the field name bucketId.
        args.put("bucketId", refno);

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);
    }

    public ServiceResult<String> sendSms(String recipient, String text, boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/sendsms";

        HashMap<String, String> args = new HashMap<String, String>();
        args.put("to", recipient);
        args.put("message", text);

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, byProxy);
    }

    public ServiceResult<Boolean> editProfile(String fname, String lname, String img, boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/profileEdit";

        HashMap<String, String> args = new HashMap<String, String>();
        args.put("fName", fname);
        args.put("lName", lname);
        args.put("img", img);

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);
    }

    public ServiceResult<UserProfileObject> getProfile(String numbersJSONData, boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/profileGet";

        HashMap<String, String> args = new HashMap<String, String>();
        // The argument is sent as the username field.
        args.put("username", numbersJSONData);

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<UserProfileObject>>() {
        }, byProxy);
    }

    public ServiceResult<Boolean> rateUser(boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/rateuser";

        HashMap<String, String> args = new HashMap<String, String>();

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);
    }

    public ServiceResult<String> getUserMining(boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/getUserMining";

        // Posts an empty form.
        return requestService(serviceUrl, new HashMap<String, String>(), new TypeReference<ServiceResult<String>>() {
        }, byProxy);
    }

    public ServiceResult<String> deleteRoamingNumber(String numbersJSONData, boolean byProxy) {
        String serviceUrl = "https://bms.provider.example/services/v2/deleteroamingnumberiso";

        HashMap<String, String> args = new HashMap<String, String>();
        // The argument is sent as the country field; setRoamingActive does the same.
        args.put("country", numbersJSONData);

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, byProxy);
    }

    public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber numbers, boolean viaproxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();

        // The whole roaming number object travels as one JSON string field.
        args.put("roamingNumber", mapper.writeValueAsString(numbers));

        String serviceUrl = "https://bms.provider.example/services/v2/editroamingnumberiso";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, viaproxy);
    }

    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingList(boolean byProxy) throws IOException {

        String serviceUrl = "https://bms.provider.example/services/v2/getroaminglistiso";

        // Duplicate entries in the reply collapse into the Set.
        return requestService(serviceUrl, new HashMap<String, String>(), new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, byProxy);
    }

    public ServiceResult<String> setRoamingActive(String numbers, boolean viaproxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("country", numbers);

        String serviceUrl = "https://bms.provider.example/services/v2/setroamingactiveiso";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, viaproxy);
    }

    /**
     * Always posts directly with the JSON array as the raw body, bypassing the proxy and form
     * encoding.
     */
    public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> contacts) throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(contacts);

        String serviceUrl = "https://bms.provider.example/services/v2/importcontacts";

        HttpParams httpParams = new BasicHttpParams();
        // Fresh params carry no timeouts for this request; the previous ones are put back after it.
        HttpParams previous = httpClient.getParams();
        httpClient.setParams(httpParams);

        ServiceResult<ZangiContactsSet> res = getResponse(serviceUrl, jsonStr, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        });

        // getResponse catches its exceptions, so this restore runs after every request it makes.
        httpClient.setParams(previous);

        return res;
    }

    public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> contacts) throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(contacts);

        String serviceUrl = "https://bms.provider.example/services/v2/addcontacts";


        HttpParams httpParams = new BasicHttpParams();
        HttpParams previous = httpClient.getParams();
        httpClient.setParams(httpParams);
        // Runs with fresh params, as importContacts does, and puts the previous params back
        // afterwards.
        ServiceResult<List<ZangiContact>> res = getResponse(serviceUrl, jsonStr, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });

        httpClient.setParams(previous);

        return res;
    }

    public ServiceResult<Boolean> deleteContacts(Collection<Long> contacts, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(contacts);
        // The ids travel as one JSON array string in the contacts field.
        args.put("contacts", jsonStr);

        String serviceUrl = "https://bms.provider.example/services/v2/deletecontacts";

        // Fresh params carry no timeouts for this request; the previous ones are put back after it.
        HttpParams httpParams = new BasicHttpParams();
        HttpParams previous = httpClient.getParams();
        // Only the direct path uses these params; on the proxy path the swap has no effect on the
        // request.
        httpClient.setParams(httpParams);

        ServiceResult<Boolean> res = requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, byProxy);

        // requestService returns null instead of throwing, so this restore is reached after every
        // request.
        httpClient.setParams(previous);

        return res;
    }

    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> contacts) throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(contacts);

        String serviceUrl = "https://bms.provider.example/services/v2/updatecontacts";

        HttpParams httpParams = new BasicHttpParams();
        HttpParams previous = httpClient.getParams();
        httpClient.setParams(httpParams);

        // Same raw JSON post with swapped params as addContacts.
        ServiceResult<List<ZangiContact>> res = getResponse(serviceUrl, jsonStr, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });

        httpClient.setParams(previous);

        return res;
    }

    public ServiceResult<ZangiContactsSet> getContactsDiff(long lastsync, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();
        // The sync time is sent as a decimal string. For example, 1700000000000 becomes
        // "1700000000000" under the last-sync key.
        args.put(com.zalrebex.zangi.core.util.AppConstants.lastSyncTimeKey, String.valueOf(lastsync));


        String serviceUrl = "https://bms.provider.example/services/v2/diffcontacts2";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        }, byProxy);

    }

    public ServiceResult<String> addToFavorite(ZangiContact contact, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();
        // The contact travels as one JSON string field.
        args.put("contact", mapper.writeValueAsString(contact));

        String serviceUrl = "https://bms.provider.example/services/v2/addtofavorite2";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, byProxy);
    }

    public ServiceResult<ZangiUserBalance> getUserBalance(boolean byProxy) {

        String serviceUrl = "https://bms.provider.example/services/v2/getuserbalance";

        return requestService(serviceUrl, new HashMap<String, String>(), new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, byProxy);
    }

    public ServiceResult<String> getVerifyCode(String username, String language, boolean byProxy) {

        HashMap<String, String> args = new HashMap<String, String>();

        args.put("username", username);
        args.put("language", language);
        args.put("android", "1");

        String serviceUrl;

        // The reseller flag chooses between the two verification endpoints; the fields are the
        // same for both.
        if (AppConstants.USE_RESELLER_API) {
            serviceUrl = "https://bms.provider.example/services/v2/getverify2";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, byProxy);
        } else {
            serviceUrl = "https://bms.provider.example/services/v2/getverify/bm";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, byProxy);
        }
    }

    public ServiceResult<String> getVerifyCodeAudio(String username, String language, String audio, boolean byProxy) {

        HashMap<String, String> args = new HashMap<String, String>();

        args.put("username", username);
        args.put("language", language);
        // Same as getVerifyCode, plus the audio field.
        args.put("audio", audio);
        args.put("android", "1");

        String serviceUrl;
        if (AppConstants.USE_RESELLER_API) {
            serviceUrl = "https://bms.provider.example/services/v2/getverify2";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, byProxy);
        } else {
            serviceUrl = "https://bms.provider.example/services/v2/getverify/bm";
            return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
            }, byProxy);
        }
    }

    public ServiceResult<String> requestCallback(String callee, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("callee", callee);

        String serviceUrl = "https://bms.provider.example/services/v2/callback";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, byProxy);
    }

    public ServiceResult<Map<String, String>> getLocation(boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        // 20-second timeouts are installed before the request. Whatever params the client had
        // before are replaced, not restored.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        httpClient.setParams(httpParams);

        String serviceUrl = "https://bms.provider.example/services/v2/location2";

        ServiceResult<Map<String, String>> res = requestService(serviceUrl, args, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, byProxy);

        // The same values go back onto the same params object, which stays installed after this
        // call.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        httpClient.setParams(httpParams);

        return res;
    }

    public ServiceResult<Map<String, String>> getText(String locale, String language, boolean byProxy) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();
        // The locale argument is sent as textId.
        args.put("textId", locale);
        args.put("language", language);

        String serviceUrl = "https://bms.provider.example/services/v2/text";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, byProxy);
    }

    public ServiceResult<String> registerPushNotification(String registrationId, String versionName, String osVersion) throws IOException {
        AppLogger.debug(TAG, "registerPushNotification");
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("deviceID", registrationId);
        // Always posts directly. This marker is "true", while the registration and verification
        // calls send "1".
        args.put("android", "true");
        args.put("version", versionName);
        args.put("osVersion", osVersion);

        String serviceUrl = "https://bms.provider.example/services/v2/registerpushnotification";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    public ServiceResult<String> unregisterPushNotification(String registrationId, boolean byProxy) {
        AppLogger.debug(TAG, "unRegisterPushNotification");
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("deviceID", registrationId);
        args.put("android", "true");

        String serviceUrl = "https://bms.provider.example/services/v2/unregistrpushnotification";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, byProxy);
    }

    public ServiceResult<Boolean> setUserJoin(boolean state) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();
        // Always goes through the proxy, so it returns null while the engine is disconnected; the
        // same holds for androidPurchase and checkPurchasesLimit.
        args.put("join", state ? "1" : "0");

        String serviceUrl = "https://bms.provider.example/services/v2/setusersettings";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    public ServiceResult<Boolean> androidPurchase(String packageName, String productId, String token, String amount, String currency) throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("packageName", packageName);
        args.put("productId", productId);
        args.put("token", token);

        // Amount and currency are sent only as a pair; if either is null, both are left out.
        if (amount != null && currency != null) {
            args.put("amount", amount);
            args.put("currency", currency);
        }

        String serviceUrl = "https://bms.provider.example/services/v2/androidPurchases";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        HashMap<String, String> args = new HashMap<String, String>();

        String serviceUrl = "https://bms.provider.example/services/v2/checkPurchasesLimit";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    public ServiceResult<String> getStripeKey() {
        AppLogger.debug(TAG, "getStripeKey");
        HashMap<String, String> args = new HashMap<String, String>();
        String serviceUrl = "https://bms.provider.example/services/v2/stripeKey";

        // Always posts directly with an empty form.
        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    public ServiceResult<String> makeStripePayment(String token, long amount) {
        AppLogger.debug(TAG, "makeStripePayment");
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("token", token);
        // The amount is sent as a decimal string, for example 500 becomes "500".
        args.put("amount", String.valueOf(amount));

        String serviceUrl = "https://bms.provider.example/services/v2/stripePayment";

        return requestService(serviceUrl, args, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    public JsonRpcResponse translate(String _text){
        // The source is "auto" and the target is the device language in upper case; for example, a
        // default locale of "de" gives "DE".
        return translateWithLanguages(_text,"auto", Locale.getDefault().getLanguage().toUpperCase());
    }

    /**
     * Builds a JSON-RPC 2.0 request holding one translation job, with both languages in the
     * preferred list and priority "-1". The result is null on a serialization failure or when the
     * service call fails.
     */
    public JsonRpcResponse translateWithLanguages(String _text, String _lng_from, String _lng_to){

        AppLogger.debug(TAG, "translateThis() " + "_text = " + _text + " _lng_from = " +_lng_from +" _lng_to = " + _lng_to);



        TranslationJob job = new TranslationJob();
        job.setKind("default");
        job.setRawEnSentence(_text);

        List<TranslationJob> jobs = new ArrayList<>();
        jobs.add(job);

        List<String> list = new ArrayList<>();
        list.add(_lng_from);
        list.add(_lng_to);

        LanguagePreferences lang = new LanguagePreferences();
        lang.setUserPreferredLangs(list);
        lang.setSourceLangUserSelected(_lng_from);
        lang.setTargetLang(_lng_to);



        TranslationRequest params = new TranslationRequest();
        params.setJobs(jobs);
        params.setLang(lang);
        params.setPriority("-1");



        JsonRpcRequest deepl = new JsonRpcRequest();
        deepl.setJsonrpc("2.0");
        deepl.setMethod("LMT_handle_jobs");
        deepl.setParams(params);

        ObjectMapper mapper = new ObjectMapper();

        String  databody = "";
        JsonRpcResponse res = null;
        try {
            databody = mapper.writeValueAsString(deepl);
            // The request is a String, so requestService posts it directly as a text body. The
            // translation host is also among the hosts withServiceHost rewrites.
            res = requestService("https://www.deepl.com/jsonrpc", databody, new TypeReference<JsonRpcResponse>() { }, false);
        } catch (JsonProcessingException e) {
        }

        return res;
    }

    @Override
    public boolean stop() {
        // Dropping the session cookie means later direct posts go out without it. Both stop and
        // isRunning report false.
        clearCookies();
        AppLogger.debug(TAG, "stop");
        return false;
    }

    @Override
    public boolean isRunning() {
        return false;
    }
}
