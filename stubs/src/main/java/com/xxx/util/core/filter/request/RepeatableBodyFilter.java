/*
 * Stand-in for the request filter of the private library that package com.xxx.util.core.filter.request
 * comes from; no registry serves it. It wraps each request so that its body, once read, is kept and
 * getInputStream() gives it again from the start on every call. Registered by META-INF/spring.factories.
 */
package com.xxx.util.core.filter.request;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

public class RepeatableBodyFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request instanceof HttpServletRequest
                ? new RepeatableBodyRequest((HttpServletRequest) request) : request, response);
    }

    static class RepeatableBodyRequest extends HttpServletRequestWrapper {

        /** Read on the first getInputStream() call, so form parameters can still be parsed before it. */
        private byte[] body;

        RepeatableBodyRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            if (body == null) {
                body = StreamUtils.copyToByteArray(super.getInputStream());
            }
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener listener) {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
