package io.nortevel.agent.monitor;

import io.nortevel.agent.metric.Metric;
import io.nortevel.agent.metric.SumMetric;
import io.nortevel.agent.relocated.com.google.common.base.Preconditions;

import java.util.Objects;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.InvalidKeyException;

/**
 * Represents a reference to a JMX attribute, with our internal
 * metric category, and an optionally attribute name of a nested
 * composite data.
 */
public class JmxAttributeRef {
    /**
     * Used to split parse input and to join the metric key and toString, so a ';' inside any part
     * shifts the fields.
     */
    private static final String SEPARATOR = ";";

    // metric category
    private final String metricCategory;

    // jmx object name
    private final ObjectName objectName;

    // jmx attribute name
    private final String attributeName;

    // optional jmx composite data attribute name
    private final String nestedAttributeName;

    // internal metric storage key
    private final String metricKey;

    private JmxAttributeRef(
            String metricCategory,
            ObjectName objectName,
            String attributeName,
            String nestedAttributeName) {
        // Category, object name and attribute are never null after construction; equals and
        // hashCode rely on that. Only the nested name may be null.
        Preconditions.checkArgument(null != metricCategory);
        this.metricCategory = metricCategory;

        Preconditions.checkArgument(null != objectName);
        this.objectName = objectName;

        Preconditions.checkArgument(null != attributeName);
        this.attributeName = attributeName;

        this.nestedAttributeName = nestedAttributeName;

        // E.g. "processingTime" alone, or "processingTime;requestCount" with a nested name.
        this.metricKey = (null == nestedAttributeName) ?
                attributeName :
                String.format("%s%s%s",
                        attributeName,
                        SEPARATOR,
                        nestedAttributeName);
    }

    /**
     * Build a JMX metric definition out of a textual representation.
     * @param s a string of format
     *          metric-category;object-name;attribute-name[;composite-entry-name]
     *          for example: CPU/User Time;Catalina:type=ThreadPool,name="http-nio-8080";processingTime;requestCount
     * @return a new built JMX attribute reference
     * @throws IllegalArgumentException if the format does not respect expectations, or the object name
     * is invalid.
     */
    public static JmxAttributeRef parse(String s) {
        // String.split drops trailing empty strings, so "a;b;c;" gives 3 parts and no nested name.
        String[] parts = s.split(SEPARATOR);
        if (parts.length == 3 || parts.length == 4) {
            String shortName = parts[0];
            ObjectName objectName;
            try {
                objectName = new ObjectName(parts[1]);
            } catch (MalformedObjectNameException e) {
                // Wrapped so callers catch a single unchecked type; featuresUpdate depends on
                // that.
                throw new IllegalArgumentException(e);
            }
            String attributeName = parts[2];
            String nestedAttributeName = (parts.length == 4) ? parts[3] : null;
            return new JmxAttributeRef(shortName, objectName, attributeName, nestedAttributeName);
        } else {
            throw new IllegalArgumentException("invalid format : " + s);
        }
    }

    public String getMetricCategory() {
        return metricCategory;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public Metric asMetric() {
        // Named by category only, so refs sharing a category feed one metric and are told apart by
        // getMetricKey.
        return new SumMetric(metricCategory, 1);
    }

    /**
     * Indicate if a value can be retrieved from the MBeanServer.
     * @param server the MBean server used for value retrieving
     * @return true if and only if a value could be obtained
     */
    public boolean isAvailable(MBeanServer server) {
        boolean error = false;
        try {
            // Availability means a full read succeeds; a null value still counts as available.
            getValue(server);
        } catch (IllegalStateException ignored) {
            // not available for sure!
            error = true;
        }
        return !error;
    }

    /**
     * Obtain the value of the JMX attribute reference
     * @param server the MBean server used to get the value
     * @return an object representing the JMX attribute value, if available
     * @throws IllegalStateException if the attribute is either not defined, or not available
     */
    public Object getValue(MBeanServer server) {
        Object value;
        try {
            // Every failure (missing MBean or attribute, MBean errors, runtime errors) becomes
            // IllegalStateException, which isAvailable relies on.
            value = server.getAttribute(objectName, attributeName);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // When the value is not CompositeData the nested name is ignored and the top-level value
        // is returned as is.
        if (null != nestedAttributeName && value instanceof CompositeData) {
            CompositeData compositeData = (CompositeData) value;
            try {
                // InvalidKeyException means the composite type has no such item.
                value = compositeData.get(nestedAttributeName);
            } catch (InvalidKeyException e) {
                throw new IllegalStateException(e);
            }
        }

        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(metricCategory);
        sb.append(SEPARATOR);
        sb.append(objectName.toString());
        sb.append(SEPARATOR);
        sb.append(attributeName);
        if (null != nestedAttributeName) {
            sb.append(SEPARATOR);
            sb.append(nestedAttributeName);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JmxAttributeRef that = (JmxAttributeRef) o;

        if (!metricCategory.equals(that.metricCategory)) {
            return false;
        }
        if (!objectName.equals(that.objectName)) {
            return false;
        }
        if (!attributeName.equals(that.attributeName)) {
            return false;
        }
        // Only field that may be null.
        return Objects.equals(nestedAttributeName, that.nestedAttributeName);

    }

    @Override
    public int hashCode() {
        int result = metricCategory.hashCode();
        result = 31 * result + objectName.hashCode();
        result = 31 * result + attributeName.hashCode();
        // A null nested name hashes as 0, matching Objects.equals in equals.
        result = 31 * result + (nestedAttributeName != null ? nestedAttributeName.hashCode() : 0);
        return result;
    }
}
