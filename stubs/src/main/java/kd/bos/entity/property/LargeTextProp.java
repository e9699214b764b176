// Stand-in of the platform type kd.bos.entity.property.LargeTextProp, written from this module's calls.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

}
