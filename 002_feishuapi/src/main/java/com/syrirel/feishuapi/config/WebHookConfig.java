/*
 * Reads the feishu.webhook.url property at startup and stores it in SendFeiShuMessageUtil's static
 * field, so later alerts post to that address.
 */
package com.syrirel.feishuapi.config;

import com.syrirel.feishuapi.utils.SendFeiShuMessageUtil;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WebHookConfig {

    @Value("${feishu.webhook.url}")
    private String webHookUrl;

    @PostConstruct
    public int initWebHookUrl(){
        SendFeiShuMessageUtil.setWebHookUrl(webHookUrl);
        return 0;
    }
}
