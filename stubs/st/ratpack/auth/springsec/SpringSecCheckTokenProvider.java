// Stand-in for the Ratpack Spring Security check-token provider; no registry here serves it.
package st.ratpack.auth.springsec;

import java.net.URLEncoder;

import ratpack.exec.Promise;
import ratpack.http.client.HttpClient;
import ratpack.http.client.ReceivedResponse;

public class SpringSecCheckTokenProvider {
    private final HttpClient httpClient;
    private final SpringSecCheckAuthModule.Config config;

    public SpringSecCheckTokenProvider(HttpClient httpClient, SpringSecCheckAuthModule.Config config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    public Promise<ReceivedResponse> checkToken(String token) {
        return httpClient.post(config.getCheckTokenUri(), request -> request.getBody()
            .type("application/x-www-form-urlencoded").text("token=" + URLEncoder.encode(token, "UTF-8")));
    }
}
