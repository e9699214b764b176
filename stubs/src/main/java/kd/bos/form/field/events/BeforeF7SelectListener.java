// Stand-in of the platform type kd.bos.form.field.events.BeforeF7SelectListener, written from this module's calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
