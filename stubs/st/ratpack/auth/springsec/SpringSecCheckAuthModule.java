// Stand-in for the Ratpack Spring Security check-token auth module; no registry here serves it.
package st.ratpack.auth.springsec;

import java.net.URI;

import ratpack.guice.ConfigurableModule;

public class SpringSecCheckAuthModule extends ConfigurableModule<SpringSecCheckAuthModule.Config> {
    public static class Config {
        private URI checkTokenUri;

        public URI getCheckTokenUri() {
            return checkTokenUri;
        }

        public void setCheckTokenUri(URI checkTokenUri) {
            this.checkTokenUri = checkTokenUri;
        }
    }

    @Override
    protected void configure() {
    }
}
