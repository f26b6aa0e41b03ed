// Stand-in for Controllable's IBindingContext: when a button binding acts, and which others it clashes with.
package com.mrcrayfish.controllable.client.binding;

public interface IBindingContext {
    boolean isActive();

    boolean conflicts(IBindingContext other);
}
