/*
 * Starts a Ratpack server configured from system properties. The /tracing section is read as a
 * ServerTracingConfig and converted into the tracing module's config, the /auth section configures
 * the check-token module, and TraceableSpringSecCheckTokenProvider is bound. The check route
 * passes the token query parameter to that provider and renders the body of its reply.
 */
package bratelor.ratpack.brave;

import bratelor.ratpack.brave.auth.springsec.TraceableSpringSecCheckTokenProvider;

import ratpack.form.Form;
import ratpack.guice.Guice;
import ratpack.server.RatpackServer;
import ratpack.zipkin.ServerTracingModule;

import st.ratpack.auth.springsec.SpringSecCheckAuthModule;

public class Example {
    public static void main(String... args) throws Exception {
        // sysProps() reads system properties under the ratpack. prefix, so
        // ratpack.tracing.serviceName lands at /tracing and ratpack.auth.checkTokenUri at /auth.
        RatpackServer.start(server -> server
            .serverConfig(config -> config.sysProps())
            .registry(Guice.registry(bindings -> bindings
                .moduleConfig(ServerTracingModule.class,
                    bindings.getServerConfig().get("/tracing", ServerTracingConfig.class).toConfig())
                .moduleConfig(SpringSecCheckAuthModule.class,
                    bindings.getServerConfig().get("/auth", SpringSecCheckAuthModule.Config.class))
                .bind(TraceableSpringSecCheckTokenProvider.class)))
            .handlers(chain -> chain
                // Stands in for the Spring Security authorization server's check_token endpoint.
                .post("oauth/check_token", ctx -> ctx.parse(Form.class)
                    .then(form -> ctx.render("checked " + form.get("token"))))
                .get("check", ctx -> ctx.get(TraceableSpringSecCheckTokenProvider.class)
                    .checkToken(ctx.getRequest().getQueryParams().get("token"))
                    .then(reply -> ctx.render(reply.getBody().getText())))));
    }
}
