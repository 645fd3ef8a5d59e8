package utils;

import app.core.DateUtil;

public final class CardUtils extends DateUtil {
}
