// Stand-in of the platform type kd.bos.dataentity.metadata.IDataEntityProperty, written from this module's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
