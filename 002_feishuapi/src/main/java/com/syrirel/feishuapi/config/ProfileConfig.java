package com.syrirel.feishuapi.config;

import com.syrirel.feishuapi.utils.SendFeiShuMessageUtil;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: 获取当前环境
 */
@Configuration
public class ProfileConfig {

    @Autowired
    private ApplicationContext context;

    @PostConstruct
    public int getActiveProfile() {
        String[] activeProfiles = context.getEnvironment().getActiveProfiles();
        // Only the first active profile is kept; with none active, Spring's default profile is used.
        String profileActive = activeProfiles.length > 0 ? activeProfiles[0] : context.getEnvironment().getDefaultProfiles()[0];
        // The static util reads this at send time, so alerts sent before this bean initialises
        // show a null environment.
        SendFeiShuMessageUtil.setProfileActive(profileActive);
        return 0;
    }
}
