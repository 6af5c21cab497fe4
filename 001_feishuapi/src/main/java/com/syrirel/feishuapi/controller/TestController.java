/*
 * Exposes two POST demo endpoints under /test/msg. Each prints the configured webhook URL, forces
 * an exception and hands it to SendFeiShuMessageUtil, which reads the current request and posts an
 * alert. Both return true whether or not the alert succeeds.
 */
package com.syrirel.feishuapi.controller;

import com.syrirel.feishuapi.Dto.TestDto;
import com.syrirel.feishuapi.utils.SendFeiShuMessageUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/test/msg", produces = "application/json")
public class TestController {

    private static final Logger log = LoggerFactory.getLogger(TestController.class);

    @Value("${feishu.webhook.url}")
    private String url;

    @PostMapping("/demo")
    public Boolean save(HttpServletRequest request,
                        @RequestParam("id") Long id,
                        @RequestParam("name") String name) throws IOException{

        try{
            System.out.println(url);
            String s = null;
            // Calling trim on null throws NullPointerException, so the catch always runs. When id
            // and name arrive as a query string, that string becomes the reported parameters.
            s.trim();
        }catch (Exception e){
            SendFeiShuMessageUtil.autoNotifyErrorMessage(e);
        }


        return true;
    }

    @PostMapping("/demo2")
    public Boolean save2(HttpServletRequest request,
                        @RequestBody TestDto dto) throws IOException{
        System.out.println(url);
        try{
            String s = null;
            // The same forced exception; the JSON body bound to dto has no query string, so the
            // alert falls back to reading the body.
            s.trim();
        }catch (Exception e){
            SendFeiShuMessageUtil.autoNotifyErrorMessage(e);
        }
        return true;
    }
}
