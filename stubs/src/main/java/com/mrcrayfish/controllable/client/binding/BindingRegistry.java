// Stand-in for Controllable's BindingRegistry: the registered button bindings, by description key.
package com.mrcrayfish.controllable.client.binding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BindingRegistry {
    private static final BindingRegistry INSTANCE = new BindingRegistry();

    private final Map<String, ButtonBinding> bindings = new LinkedHashMap<>();

    private BindingRegistry() {}

    public static BindingRegistry getInstance() {
        return INSTANCE;
    }

    /** Adds the binding; a second binding with a description key already taken is ignored. */
    public void register(ButtonBinding binding) {
        bindings.putIfAbsent(binding.getDescription(), binding);
    }

    public List<ButtonBinding> getBindings() {
        return new ArrayList<>(bindings.values());
    }
}
