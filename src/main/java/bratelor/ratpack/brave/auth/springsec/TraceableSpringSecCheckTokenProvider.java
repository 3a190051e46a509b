package bratelor.ratpack.brave.auth.springsec;

import com.google.inject.Inject;

import ratpack.http.client.HttpClient;
import ratpack.zipkin.Zipkin;

import st.ratpack.auth.springsec.SpringSecCheckAuthModule;
import st.ratpack.auth.springsec.SpringSecCheckTokenProvider;

/**
 * This class exists only to inject the {@link Zipkin}-qualified HttpClient into
 * {@link st.ratpack.auth.springsec.SpringSecCheckTokenProvider}.
 */
public class TraceableSpringSecCheckTokenProvider extends SpringSecCheckTokenProvider {

    /**
     * Guice supplies the Zipkin-qualified HttpClient here, so token-check requests made by the
     * parent class run through that client.
     */
    @Inject
    public TraceableSpringSecCheckTokenProvider(@Zipkin HttpClient httpClient, SpringSecCheckAuthModule.Config config) {
        super(httpClient, config);
    }
}
