/*
 * Runs ApiCallAsyncTask against a real HTTP server on the loopback address, started fresh before
 * each test and stopped after. The server's handler records what arrived and answers with the
 * status and body the test set. Each test sets that answer, runs the task through run, and checks
 * both the recorded request and the string handed to the delegate. The integer method codes belong
 * to the task: these tests show that 2 sends PUT and 3 sends DELETE.
 */
package com.norvelia.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvelia.model.MessageModel;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * ApiCallAsyncTask against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCallAsyncTaskTest {

    private HttpServer server;
    private String baseUrl;
    /**
     * These fields are written by the server's handler thread and read by the test thread, hence
     * volatile.
     */
    private volatile String receivedMethod;
    private volatile String receivedQuery;
    private volatile String receivedBody;
    private volatile String receivedSessionKey;
    private volatile String receivedContentType;
    /**
     * Every test answers 200 with an empty body unless it changes these before running the task.
     */
    private volatile int answerStatus = 200;
    private volatile String answerBody = "";
    /**
     * Set by the delegate on the main looper, which run drives from the test thread.
     */
    private String delegateResult;
    private boolean delegateCalled;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler on the root path answers every request, whatever its path.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receivedMethod = exchange.getRequestMethod();
                receivedQuery = exchange.getRequestURI().getRawQuery();
                receivedSessionKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
                receivedContentType = exchange.getRequestHeaders().getFirst("Content-Type");
                receivedBody = readAll(exchange.getRequestBody());
                byte[] answer = answerBody.getBytes("UTF-8");
                // A non-zero length fixes the body size. For the empty default, 0 makes the JDK
                // server send a chunked body instead.
                exchange.sendResponseHeaders(answerStatus, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        // Each test appends its endpoint path to this base.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/norvelia/api/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sendsMethodHeadersParamsAndBodyAndHandsTheAnswerToTheDelegate() {
        answerBody = "{\"userId\":\"17\",\"apiSessionKey\":\"k-42\"}";
        AbstractApiModel model = model(baseUrl + "user/verify-phone");
        model.setParam("verificationCode", "4711");
        // A parameter set to null is left out, so the query must hold only verificationCode=4711.
        model.setParam("afterTime", null);
        model.setPostJsonString("{\"oldPassword\":\"a\",\"newPassword\":\"b\"}");

        run(model, 2);

        assertEquals("PUT", receivedMethod);
        assertEquals("verificationCode=4711", receivedQuery);
        assertEquals("session-1", receivedSessionKey);
        assertEquals("application/json", receivedContentType);
        assertEquals("{\"oldPassword\":\"a\",\"newPassword\":\"b\"}", receivedBody);
        // The delegate gets the raw response body, not a parsed model.
        assertEquals(answerBody, delegateResult);
    }

    @Test
    public void theBodyOfAnErrorStatusStillReachesTheDelegate() {
        // An error status with a JSON body: the task must still pass the body on unchanged.
        answerStatus = 401;
        answerBody = "{\"type\":\"ERROR\",\"messages\":[\"Session expired\"],\"statusCode\":401}";

        run(model(baseUrl + "logout"), 3);

        assertEquals("DELETE", receivedMethod);
        assertEquals(answerBody, delegateResult);
    }

    @Test
    public void anUnreachableServerGivesTheDelegateAnErrorMessage() {
        // The URL is built before the server stops, so it points at a port nothing listens on.
        String url = baseUrl + "login";
        server.stop(0);

        run(model(url), 1);

        // The server's error form, which ResponseParser reports instead of giving callers a model.
        MessageModel message = new Gson().fromJson(delegateResult, MessageModel.class);
        // With no HTTP answer received, the result carries status code 0 and a single message.
        assertNotNull(message);
        assertEquals("ERROR", message.getType());
        assertEquals(0, message.getStatusCode());
        assertEquals(1, message.getMessages().length);
    }

    private AbstractApiModel model(String url) {
        // Every request carries the session key session-1 and a JSON content type, and the first
        // test checks both arrive.
        AbstractApiModel model = new AbstractApiModel();
        model.setRequestUrl(url);
        ArrayList<HeaderData> headers = new ArrayList<HeaderData>();
        headers.add(header(AbstractApiModel.X_API_KEY, "session-1"));
        headers.add(header(AbstractApiModel.CONTENT_TYPE, AbstractApiModel.APPLICATION_JSON));
        model.setHeader(headers);
        return model;
    }

    private static HeaderData header(String key, String value) {
        HeaderData headerData = new HeaderData();
        headerData.setHeaderKey(key);
        headerData.setHeaderValue(value);
        return headerData;
    }

    /** Runs the task and waits until its delegate was called on the main looper. */
    private void run(AbstractApiModel model, int httpMethod) {
        ApiCallAsyncTask task = new ApiCallAsyncTask(RuntimeEnvironment.getApplication());
        task.setApiModel(model);
        task.setHttpMethod(httpMethod);
        task.setApiCallAsyncTaskDelegate(new ApiCallAsyncTaskDelegate() {
            @Override
            public void apiCallResult(String result) {
                delegateCalled = true;
                delegateResult = result;
            }
        });
        // The task is passed as its own execute argument.
        task.execute(task);
        long deadline = System.currentTimeMillis() + 10000;
        // Idles the main looper each round so the task's posted result reaches the delegate,
        // sleeping 10 ms between rounds and giving up after ten seconds.
        while (!delegateCalled && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt, the flag is restored and the wait ends without the final check.
                Thread.currentThread().interrupt();
                return;
            }
        }
        assertEquals("delegate called", true, delegateCalled);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads to the end of the stream in 4 KB chunks, then decodes the bytes as UTF-8.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
