/*
 * Sends error alerts to a Feishu webhook as text messages. autoNotifyErrorMessage cuts a throwable
 * down to its first ten stack trace lines, getMessage gathers the URL, parameters, method and
 * trace id of the request bound to the current thread, and sendMessage posts them. The webhook URL
 * is static state set through setWebHookUrl and is null until then. Send failures are logged and
 * not rethrown, so callers inside catch blocks finish normally.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 发送飞书通知消息工具类
 */
public class SendFeiShuMessageUtil {
    private static final Logger log = LoggerFactory.getLogger(SendFeiShuMessageUtil.class);

    /** webHook地址(从配置文件读取) */
    private static String WEBHOOK_URL;

    public static void setWebHookUrl(String url){WEBHOOK_URL = url;}

    /** 服务区分 traceId */
    public static final String TRACE_ID = "traceId";

    /**
     * 自动通知异常消息
     * @param e 异常类
     */
    public static void autoNotifyErrorMessage(Throwable e) {
        getMessage(getThrowMsg(e));
    }

    /**
     * 获取消息内容
     * @param msg 异常消息
     */
    public static void getMessage(String msg) {
        String url = "";
        // RequestContextHolder gives null when the thread is not handling a web request, for
        // example a scheduled task; then no alert is sent at all.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();

        // 如果非HTTP请求
        if (requestAttributes == null) {
            return;
        }

        HttpServletRequest request = requestAttributes.getRequest();
        url = request.getRequestURL().toString();

        String requestParameters = request.getQueryString();
        String requestPostBody = getRequestPostBody(request);

        String method = request.getMethod();
        String traceId = findTraceId(request);

        // The query string wins when present; only for requests without one, such as a JSON POST,
        // is the body text reported instead.
        sendMessage(msg, url, requestParameters == null ? requestPostBody : requestParameters, method, traceId);
    }

    /**
     * 发送消息
     * @param msg               异常消息
     * @param url               接口地址
     * @param requestParameters 请求参数
     * @param method            请求方式
     * @param traceId           traceId
     */
    public static void sendMessage(String msg, String url, String requestParameters, String method, String traceId) {

        // 发送飞书消息格式构造
        Map<String, Object> json = new HashMap<String, Object>();
        Map<String, Object> text = new HashMap<String, Object>();
        json.put("msg_type", "text");

        // The labelled lines each start with an asterisk, and the stack text follows on its own
        // line after the last label.
        text.put("text", "*traceId:" + traceId + "\n*" +
                "接口地址:" + url + "\n*"
                + "请求参数:" + JSONUtil.toJsonStr(requestParameters) + "\n*"
                + "请求方式:"+ method + "\n*"
                + "异常内容:\n" + msg);
        json.put("content", text);

        // 记一下发送告警信息的消耗时间
        long startT = System.currentTimeMillis();
        // 发送飞书消息; a failed send is logged, so the caller's catch block still completes.
        try {
            // A null WEBHOOK_URL or unreachable endpoint lands in the catch, and the elapsed time
            // below is logged either way.
            HttpRequest.post(WEBHOOK_URL).body(JSONUtil.toJsonStr(json), "application/json;charset=UTF-8").execute().body();
        } catch (Exception e) {
            log.error("发送告警消息失败", e);
        }
        log.info("发送告警消息消耗:{}ms", System.currentTimeMillis() - startT);
    }


    /**
     * 读取请求体内容(各行直接拼接)
     */
    public static String getRequestPostBody(HttpServletRequest request) {


        BufferedReader reader = null;
        String wholeStr = "";
        try {
            HttpHelper.getBodyString(request);
            // Lines are joined without separators, so a body of two lines "a" and "b" is reported
            // as "ab"; a read failure returns what was collected so far.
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
     * 查询链路标识
     * @param request Request
     * @return 链路ID
     */
    public static String findTraceId(HttpServletRequest request) {
        String traceId = request.getHeader(TRACE_ID);
        if (StringUtils.isEmpty(traceId)) {
            // With no traceId header, or an empty one, the id is the current epoch milliseconds
            // followed by a UUID with hyphens removed, so each such call gets a different id.
            traceId = System.currentTimeMillis() + UUID.randomUUID().toString().replace("-", "");
            log.info("自定义traceId:{}", traceId);
        }
        return traceId;
    }

    /**
     * 取异常堆栈的前10行并拼接
     */
    public static String getThrowMsg(Throwable e) {
        InputStream is = null;
        BufferedReader br = null;

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        e.printStackTrace(pw);
        String stackMessage =  sw.toString();
        is = new ByteArrayInputStream(stackMessage.getBytes());

        br = new BufferedReader(new InputStreamReader(is));
        String str = "";
        String wholeStr = "";
        int i = 0;
        while (true) {
            try {
                if ((str = br.readLine()) == null) {
                    break;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (i == 10) {
                break;
            }
            wholeStr += str;
            i++;
        }
        return wholeStr;
    }

}
