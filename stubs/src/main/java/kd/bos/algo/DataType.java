// Stand-in for the Kingdee Cosmic platform class kd.bos.algo.DataType: the type of a DataSet field.
package kd.bos.algo;

public class DataType {
    private final Class<?> javaType;

    public DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
