// Stand-in of the platform type kd.bos.entity.property.DateTimeProp, written from this module's calls.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {

}
