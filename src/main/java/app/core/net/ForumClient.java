package app.core.net;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One forum server over XML-RPC (HTTP). The server's session cookie is kept after the first answer
 * and sent with every call, so a login holds for the calls that follow.
 */
public class ForumClient {
    /** The outcome of a forum call: its value, or the server's message. */
    public static class ResultWrapper<T> {
        public boolean success;
        public String message;
        public T data;

        public static <T> ResultWrapper<T> ok(T data) {
            ResultWrapper<T> result = new ResultWrapper<>();
            result.success = true;
            result.data = data;
            return result;
        }

        public static <T> ResultWrapper<T> fail(Exception ex) {
            ResultWrapper<T> result = new ResultWrapper<>();
            result.message = ex.getMessage();
            return result;
        }
    }

    public XmlRpcClient client = new XmlRpcClient();
    public String cookie;
    public boolean signedIn;

    public ForumClient(String url) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        config.setEnabledForExtensions(true);
        client.setConfig(config);
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
                super.initHttpHeaders(request);
                if (cookie != null) setRequestHeader("Cookie", cookie);
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                InputStream in = super.getInputStream();
                String setCookie = getURLConnection().getHeaderField("Set-Cookie");
                if (setCookie != null) cookie = setCookie.split(";")[0];
                return in;
            }
        });
    }

    public synchronized Object call(String method, Object... params) throws XmlRpcException {
        return client.execute(method, params);
    }

    /** Text of an answer: the server sends strings as base64 bytes or as plain strings. */
    public static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    public static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
