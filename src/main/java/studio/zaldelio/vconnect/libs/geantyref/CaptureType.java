package studio.zaldelio.vconnect.libs.geantyref;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * Type for a captured wildcard. Upper bounds can be replaced through setUpperBounds, so reads
 * before and after that call may differ.
 */
public interface CaptureType extends Type {

    /**
     * Get the upper bounds, or {@code ? extends Object} if unbounded.
     * @return value
     */
    Type[] getUpperBounds();

    /**
     * Set the upper bounds for this type variable.
     * @param upperBounds upper bounds
     */
    void setUpperBounds(Type[] upperBounds);

    /**
     * Get the lower bounds, or {@code ? super bottom} type (null) if unbounded.
     * @return value
     */
    Type[] getLowerBounds();

    /**
     * Get the type variable this capture type belongs to.
     * @return variable
     */
    TypeVariable<?> getTypeVariable();

    /**
     * Get the wildcard type this capture type was made from.
     * @return wildcard type
     */
    WildcardType getWildcardType();

}
