package com.syratra.common.exception;

/**
 * 业务异常：消息可直接展示给用户
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
