/*
 * Turns a parsed JSON number into a boxed Long or a boxed Double, choosing by the number's own
 * isLong check.
 */
package flexjson.factories;

import flexjson.JsonNumber;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

public class JsonNumberObjectFactory implements ObjectFactory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {
    	// The value must be a JsonNumber or this cast throws ClassCastException; targetType,
    	// targetClass and the binder are not used.
    	final JsonNumber number = (JsonNumber) value;
    	if (number.isLong()) {
    		return number.longValue();
    	} else {
    		return number.doubleValue();
    	}
    }

}
