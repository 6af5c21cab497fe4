/*
 * Builds and posts Feishu text alerts for exceptions raised while handling an HTTP request.
 * autoNotifyErrorMessage trims the stack trace with getThrowMsg; getMessage then pulls the URL,
 * query string or body, method and trace id from the request bound to the current thread, and
 * sendMessage wraps them into a text payload and posts it to the webhook. The webhook URL and
 * profile name are static state filled in by the two config beans' @PostConstruct methods, so
 * alerts sent before those run carry null values.
 */
package com.syrirel.feishuapi.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONUtil;

import com.xxx.util.core.filter.request.HttpHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SendFeiShuMessageUtil {

    private static final Logger log = LoggerFactory.getLogger(SendFeiShuMessageUtil.class);

    /**
     * Shared by all callers; it is assigned at startup by WebHookConfig and read on every send.
     */
    private static String WEBHOOK_URL;

    public static final String TRACE_ID = "trace_id";

    private static String PROFILE_ACTIVE;

    public static void setWebHookUrl(String url) {
        WEBHOOK_URL = url;
    }

    public static void setProfileActive(String profileActive) {
        PROFILE_ACTIVE = profileActive;
    }

    public static void autoNotifyErrorMessage(final Throwable e) {
        log.error("发送飞书告警");
        log.error("当前环境:{}",PROFILE_ACTIVE);
        //发送feishu消息
        getMessage(getThrowMsg(e));
    }

    /**
     * Returns without sending anything when called outside a request bound by Spring, because
     * RequestContextHolder then has no attributes.
     */
    public static void getMessage(String msg) {
        String url = "";
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            return;
        }
        HttpServletRequest request = requestAttributes.getRequest();
        url = request.getRequestURL().toString();
        // 这里获取参数，一个是get方式，一个是post方式
        String requestParameters = request.getQueryString();
        String requestPostBody = getRequestPostBody(request);
        String method = request.getMethod();
        // 这里直接获取reponse     其所需要的字段，通过过滤器或者拦截器之类的，添加到response中
        HttpServletResponse response = requestAttributes.getResponse();
        String traceId = findTraceId(response);

        // The query string wins whenever it is present; the body is only reported when there is
        // none, e.g. a POST carrying a JSON body.
        sendMessage(msg, url, requestParameters == null ? requestPostBody : requestParameters, method, traceId);
    }

    public static void sendMessage(String msg, String url, String requestParameters, String method, String traceId) {
        Map<String, Object> json = new HashMap<>();
        Map<String, Object> text = new HashMap<>();
        // 定义请求json字段
        json.put("msg_type", "text");
        // The resulting payload is {"msg_type":"text","content":{"text":...}}, with one labelled
        // field per line and the trimmed stack trace last.
        text.put("text", "*traceId:  " + traceId
                + "\n*当前运行环境:  " + PROFILE_ACTIVE
                + "\n*接口地址:  " + url
                + "\n*请求参数:  " +JSONUtil.toJsonStr(requestParameters)
                + "\n*请求方式:  " + method
                + "\n*异常内容:" + "\n" + msg);
        json.put("content", text);
        // 记录时间，查看发送消息所消耗的时间
        long currentTimeMillis = System.currentTimeMillis();
        // This call blocks until the webhook answers, and the response body is ignored. A failed
        // send is logged, so the caller's catch block still completes.
        try {
            HttpRequest.post(WEBHOOK_URL)
                    .body(JSONUtil.toJsonStr(json), "application/json;charset=UTF-8")
                    .execute()
                    .body();
        } catch (Exception e) {
            log.error("发送告警消息失败", e);
        }

        log.info("发送告警消息消耗:{}ms", System.currentTimeMillis() - currentTimeMillis);
    }

    /**
     * 获取请求Body
     *
     * @param request
     * @return
     */
    public static String getRequestPostBody(HttpServletRequest request) {
        BufferedReader reader = null;
        String wholeStr = "";
        try {

            HttpHelper.getBodyString(request);

            // Reads the servlet input stream line by line and joins the lines with no separator;
            // an IOException is logged and whatever was read so far is returned.
            reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
            String str = "";
            while ((str = reader.readLine()) != null) {
                wholeStr += str;
            }
        } catch (IOException e) {
            e.printStackTrace();
            log.error("获取body异常");
        }
        return wholeStr;
    }

    /**
     * 查找 traceId
     *
     * @param response
     * @return
     */
    public static String findTraceId(HttpServletResponse response) {
        // Uses a trace_id header already placed on the response; if it is absent or empty, a fresh
        // id is made from the millisecond clock followed by a dash-free UUID, e.g. 13 digits plus
        // 32 hex characters, 45 in all.
        String traceId = response.getHeader(TRACE_ID);
        if (StringUtils.isEmpty(traceId)) {
            traceId = System.currentTimeMillis() + UUID.randomUUID().toString().replace("-", "");
            log.info("自定义traceId:{}", traceId);
        }
        return traceId;
    }

    /**
     * 获取异常信息
     *
     * @param e 异常
     * @return
     */
    public static String getThrowMsg(final Throwable e) {
        InputStream is = null;
        BufferedReader br = null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackMessage = sw.toString();
        is = new ByteArrayInputStream(stackMessage.getBytes());
        br = new BufferedReader(new InputStreamReader(is));
        String str = "";
        String wholeStr = "";
        int i = 0;
        while (true) {
            try {
                if ((str = br.readLine()) == null) break;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            if (i == 10) {
                return wholeStr;
            }
            wholeStr += str;
            i++;
        }
        return wholeStr;
    }

}
