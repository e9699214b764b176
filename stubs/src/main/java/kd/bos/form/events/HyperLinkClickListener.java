// Stand-in of the platform type kd.bos.form.events.HyperLinkClickListener, written from this module's calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
