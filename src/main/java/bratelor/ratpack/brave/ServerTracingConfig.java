/*
 * Turns bean-style tracing settings into a ServerTracingModule.Config, picking a sampler, a span
 * reporter and, for SQS, AWS credentials from the fields. Setters fill the fields first, then
 * toConfig reads them all at once. toConfig calls getSpanReporter, which calls getSqsSender only
 * when the reporter is "SQS".
 */
package bratelor.ratpack.brave;

import brave.sampler.BoundarySampler;
import brave.sampler.RateLimitingSampler;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceAsyncClientBuilder;

import ratpack.zipkin.ServerTracingModule;

import zipkin2.Span;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Reporter;
import zipkin.reporter.sqs.SQSSender;

/**
 * This class captures configuration for server tracing, including the span reporter (such as an AsyncReporter
 * reporting to an AWS SQS queue).
 */
public class ServerTracingConfig {
    private String serviceName;
    private String reporter;
    /**
     * Read two ways: a probability for the boundary sampler, or truncated to an int for the
     * rate-limiting sampler. Unset, it stays 0.0.
     */
    private float sampleRate;
    /**
     * Only "RATE_LIMITING" switches away from this default; any other value also yields the
     * boundary sampler.
     */
    private String samplerKind = "BOUNDARY";
    private String queueUrl;
    private String awsAccessKey;
    private String awsSecretAccessKey;
    private String awsRoleArn;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getReporter() {
        return reporter;
    }

    public void setReporter(String reporter) {
        this.reporter = reporter;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(float sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getSamplerKind() {
        return samplerKind;
    }

    public void setSamplerKind(String samplerKind) {
        this.samplerKind = samplerKind;
    }

    public String getQueueUrl() {
        return queueUrl;
    }

    public void setQueueUrl(String queueUrl) {
        this.queueUrl = queueUrl;
    }

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public void setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
    }

    public String getAwsSecretAccessKey() {
        return awsSecretAccessKey;
    }

    public void setAwsSecretAccessKey(String awsSecretAccessKey) {
        this.awsSecretAccessKey = awsSecretAccessKey;
    }

    public String getAwsRoleArn() {
        return awsRoleArn;
    }

    public void setAwsRoleArn(String awsRoleArn) {
        this.awsRoleArn = awsRoleArn;
    }

    /**
     * Each call builds a fresh reporter, so with "SQS" every call makes a new AsyncReporter and
     * sender. A rate of 10.7 with "RATE_LIMITING" becomes RateLimitingSampler.create(10).
     */
    public ServerTracingModule.Config toConfig() {
        return new ServerTracingModule.Config()
            .serviceName(serviceName)
            .spanReporterV2(getSpanReporter())
            .sampler(samplerKind.equals("RATE_LIMITING") ? RateLimitingSampler.create((int) sampleRate) : BoundarySampler.create(sampleRate));

    }

    /**
     * Matching is exact and case-sensitive; null or an unknown name such as "console" gives the
     * no-op reporter, which drops spans.
     */
    private Reporter<Span> getSpanReporter() {
        if ("CONSOLE".equals(reporter)) {
            return Reporter.CONSOLE;
        } else if ("SQS".equals(reporter)) {
            return AsyncReporter.builder(getSqsSender()).build();
        } else {
            return Reporter.NOOP;
        }
    }

    private SQSSender getSqsSender() {
        AWSCredentialsProvider credentials;

        // Static keys are used only when both are set; if only one is set, the default provider
        // chain is used.
        if (awsAccessKey != null && awsSecretAccessKey != null) {
            credentials = new AWSCredentialsProviderChain(new AWSStaticCredentialsProvider(
                new BasicAWSCredentials(awsAccessKey, awsSecretAccessKey)
            ));
        } else {
            credentials = new DefaultAWSCredentialsProviderChain();
        }

        // The STS client is built from the base credentials chosen above, so those must be able to
        // assume the role. The resulting provider replaces them, with "zipkin" as the session
        // name.
        if (awsRoleArn != null) {
            AWSSecurityTokenService sts = AWSSecurityTokenServiceAsyncClientBuilder.standard()
                .withCredentials(credentials).build();

            credentials = new STSAssumeRoleSessionCredentialsProvider.Builder(awsRoleArn, "zipkin")
                .withStsClient(sts)
                .build();
        }
        // queueUrl is passed as set, even when null.
        return SQSSender
            .builder()
            .queueUrl(queueUrl)
            .credentialsProvider(credentials)
            .build();
    }
}
