/*
 * Starts the Spring Boot application, with component scanning and auto-configuration from this
 * package downward.
 */
package com.syrirel.feishuapi;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FeishuapiApplication {

    public static void main(String[] args) {
        SpringApplication.run(FeishuapiApplication.class, args);
    }
}
