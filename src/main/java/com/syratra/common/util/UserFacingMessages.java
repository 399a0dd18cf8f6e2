package com.syratra.common.util;

import com.syratra.common.exception.BusinessException;

/**
 * 把异常转换成可展示给用户的提示
 */
public final class UserFacingMessages {

    private UserFacingMessages() {
    }

    public static String friendly(Throwable e, String fallback) {
        if (e instanceof BusinessException && e.getMessage() != null && !e.getMessage().isBlank()) {
            return e.getMessage();
        }
        return fallback;
    }
}
