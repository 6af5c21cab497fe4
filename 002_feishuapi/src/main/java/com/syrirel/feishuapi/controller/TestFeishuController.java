/*
 * Exposes two POST endpoints under /test/msg that each force a NullPointerException and hand it to
 * SendFeiShuMessageUtil, exercising the alert path end to end; the request's query string or body
 * ends up in the alert text.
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
public class TestFeishuController {

private static final Logger log = LoggerFactory.getLogger(TestFeishuController.class);

@Value("${feishu.webhook.url}")
private String url;

    /**
     * save 保存
     *
     * @param request
     * @param id
     * @param name
     * @return
     * @throws IOException
     */
    @PostMapping("/demo")
    public Boolean save(HttpServletRequest request,@RequestParam(value = "id") Long id,@RequestParam(value = "name") String name) throws IOException {
        try {
            System.out.println(url);
            String s = null;
            // Calling trim on the null reference throws NullPointerException, which the catch
            // turns into a webhook alert while the request is still bound to the current thread.
            s.trim();
        }catch (Exception e){
            SendFeiShuMessageUtil.autoNotifyErrorMessage(e);
        }
        // The alert is sent inside the catch, so the endpoint answers true even though the work in
        // the try block failed.
        return true;
    }


    /**
     * save2 保存
     *
     * @param request
     * @param dto
     * @return
     * @throws IOException
     */
    @PostMapping("/demo2")
    public Boolean save2(HttpServletRequest request, @RequestBody TestDto dto) throws IOException {
        System.out.println(url);
        try {
            String s = null;
            // Same forced NullPointerException; when the request has no query string, the alert
            // falls back to whatever getRequestPostBody reads from the request.
            s.trim();
        }catch (Exception e){
            SendFeiShuMessageUtil.autoNotifyErrorMessage(e);
        }
        return true;
    }



}
