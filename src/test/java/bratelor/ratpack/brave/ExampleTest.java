/*
 * Runs Example as a main class, configured through system properties, against an embedded app that
 * echoes the token and the X-B3-TraceId header it receives. A hex trace id in the reply therefore
 * shows that the provider's outgoing call carried trace headers. Other tests read reported spans
 * back from a local ElasticMQ queue and check which sampler kind accepts rates above one.
 */
package bratelor.ratpack.brave;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Scanner;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.Test;

import ratpack.form.Form;
import ratpack.test.MainClassApplicationUnderTest;
import ratpack.test.embed.EmbeddedApp;

public class ExampleTest {
    // The example checks a token with these tracing settings; check_token answers with the token and trace id.
    private static String check(String... settings) throws Exception {
        try (EmbeddedApp auth = EmbeddedApp.fromHandler(ctx -> ctx.parse(Form.class).then(form ->
                 ctx.render(form.get("token") + " " + ctx.getRequest().getHeaders().get("X-B3-TraceId"))));
             MainClassApplicationUnderTest example = new MainClassApplicationUnderTest(Example.class)) {
            // Clears ratpack. properties left by an earlier call so that settings don't leak
            // between checks; without this, the awsAccessKey set for static-keys would still apply
            // in the default-chain check.
            System.getProperties().keySet().removeIf(key -> key.toString().startsWith("ratpack."));
            System.setProperty("ratpack.auth.checkTokenUri", auth.getAddress() + "oauth/check_token");
            System.setProperty("ratpack.tracing.sampleRate", "1");
            // Settings come as key/value pairs, so (serviceName, traced) becomes
            // ratpack.tracing.serviceName=traced; an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < settings.length; i += 2) {
                System.setProperty("ratpack.tracing." + settings[i], settings[i + 1]);
            }
            return example.getHttpClient().getText("check?token=t1");
        }
    }

    private static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream())) {
            // The \A delimiter makes next() return the whole stream as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void tokenCheckCarriesTraceHeaders() throws Exception {
        // A missing header renders as "t1 null", which fails the 16-hex-digit match.
        assertTrue(check("serviceName", "traced", "reporter", "CONSOLE").matches("t1 [0-9a-f]{16}"));
    }

    @Test
    public void spansReachTheQueue() throws Exception {
        SQSRestServer server = SQSRestServerBuilder.withDynamicPort().withInterface("localhost").start();
        System.setProperty("aws.region", "elasticmq");
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
        String sqs = "http://localhost:" + server.waitUntilStarted().localAddress().getPort();
        get(sqs + "/?Action=CreateQueue&QueueName=spans");
        // WaitTimeSeconds=10 long-polls, so a receive waits if the span hasn't arrived yet.
        String queue = sqs + "/000000000000/spans", receive = queue + "?Action=ReceiveMessage&WaitTimeSeconds=10";

        check("serviceName", "static-keys", "reporter", "SQS", "queueUrl", queue, "awsAccessKey", "key", "awsSecretAccessKey", "secret");
        assertTrue(get(receive).contains("static-keys"));

        // This check passes no keys in tracing config, so credentials must come from these
        // properties through the SDK's default chain.
        System.setProperty("aws.accessKeyId", "key");
        System.setProperty("aws.secretKey", "secret");
        check("serviceName", "default-chain", "reporter", "SQS", "queueUrl", queue);
        assertTrue(get(receive).contains("default-chain"));
        server.stopAndWait();
    }

    @Test
    public void onlyTheRateLimitingSamplerTakesRatesAboveOne() {
        ServerTracingConfig config = new ServerTracingConfig();
        config.setSampleRate(10);
        assertThrows(IllegalArgumentException.class, config::toConfig);
        config.setSamplerKind("RATE_LIMITING");
        config.toConfig();
    }
}
