// Stand-in for ServerTracingModule of the Ratpack Zipkin module; no registry here serves it.
package ratpack.zipkin;

import brave.Span;
import brave.Tracing;
import brave.propagation.TraceContext;
import brave.sampler.Sampler;

import com.google.inject.Provides;
import com.google.inject.Singleton;

import ratpack.exec.Execution;
import ratpack.guice.ConfigurableModule;
import ratpack.http.MutableHeaders;
import ratpack.http.client.HttpClient;

import zipkin2.reporter.Reporter;

public class ServerTracingModule extends ConfigurableModule<ServerTracingModule.Config> {
    public static class Config {
        private String serviceName;
        private Reporter<zipkin2.Span> spanReporter;
        private Sampler sampler;

        public Config serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Config spanReporterV2(Reporter<zipkin2.Span> spanReporter) {
            this.spanReporter = spanReporter;
            return this;
        }

        public Config sampler(Sampler sampler) {
            this.sampler = sampler;
            return this;
        }
    }

    /**
     * configure binds nothing in this stub, unlike the Ratpack Zipkin module, which registers the
     * handlers that open server spans for incoming requests.
     */
    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    Tracing tracing(Config config) {
        return Tracing.newBuilder().localServiceName(config.serviceName)
            .spanReporter(config.spanReporter).sampler(config.sampler).build();
    }

    @Provides
    @Singleton
    @Zipkin
    HttpClient zipkinHttpClient(HttpClient httpClient, Tracing tracing) throws Exception {
        TraceContext.Injector<MutableHeaders> injector = tracing.propagation().injector(MutableHeaders::set);
        return httpClient.copyWith(spec -> spec.requestIntercept(request -> {
            Span span = tracing.tracer().nextSpan().kind(Span.Kind.CLIENT).name(request.getMethod().getName()).start();
            injector.inject(span.context(), request.getHeaders());
            Execution.current().onComplete(span::finish);
        }));
    }
}
