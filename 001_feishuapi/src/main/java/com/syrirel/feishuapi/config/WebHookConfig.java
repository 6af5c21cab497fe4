/*
 * Runs at Spring startup to copy the feishu.webhook.url property into the static URL of
 * SendFeiShuMessageUtil; alerts sent before this bean is created find that URL unset.
 */
package com.syrirel.feishuapi.config;

import com.syrirel.feishuapi.utils.SendFeiShuMessageUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WebHookConfig {

    @Value("${feishu.webhook.url}")
    private String webHookUrl;

    @Bean
    public int initWebHookUrl() {
        SendFeiShuMessageUtil.setWebHookUrl(webHookUrl);
        return 0;
    }
}
