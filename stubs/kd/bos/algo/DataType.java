/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo;

/** Column types of an algo row. */
public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType, ObjectType
}
