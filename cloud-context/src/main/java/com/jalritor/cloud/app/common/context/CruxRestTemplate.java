/*
 * RestTemplate that adds the calling thread's context id to every outgoing request, under the
 * context-id header name. A downstream service running CloudContextFilter then binds the same
 * Redis-backed context. The header is added in createRequest, after the request object exists and
 * before the request callback writes the body and any other headers.
 */
package com.jalritor.cloud.app.common.context;

import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class CruxRestTemplate extends RestTemplate {
    private static Logger log = Logger.getLogger(CruxRestTemplate.class);

    private static void addUserContextIdToHeader(HttpHeaders headers) {
        String contextIdKey = CloudContext.getContextIdKey();
        if (!StringUtils.isEmpty(contextIdKey)) {
            String contextId = CloudContext.getThreadCloudContextId();
            // The value is whatever id the calling thread holds, which is null when none is bound.
            headers.add(contextIdKey, contextId);
            log.debug(">>> addUserContextIdToHeader: contextIdKey = " + contextIdKey +", contextId = " +contextId);
        }else{
            log.debug(">>> addUserContextIdToHeader: contextIdKey = null, ");
        }
    }

    @Override
    protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor) throws RestClientException {
        log.debug(">>> doExecute url = "+url);
        return super.doExecute(url, method, requestCallback, responseExtractor);
    }

    @Override
    protected ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
        ClientHttpRequest request=super.createRequest(url, method);
        addUserContextIdToHeader(request.getHeaders());
        return request;
    }
}
