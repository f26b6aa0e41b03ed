// Stand-in for Forge's ModelProperty: a key of a value held in model data.
package net.minecraftforge.client.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
