package com.syrirel.feishuapi.Dto;

/**
 * Body of /test/msg/demo2: the same fields as /demo's parameters.
 */
public class TestDto {

    /**
     * Boxed Long, so an id absent from the JSON body stays null.
     */
    private Long id;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
