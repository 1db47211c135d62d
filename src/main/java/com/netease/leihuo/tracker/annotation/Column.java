package com.netease.leihuo.tracker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段注解
 * 
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * 字段名称：字段名称
     * 
     * @return 字段名称
     */
    String name() default "";

    /**
     * 主键：是否主键字段
     * 
     * @return 主键：是否主键字段
     */
    boolean primaryKey() default false;
}
