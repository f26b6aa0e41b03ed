// Stand-in for Controllable's Controller: the controller an input came from.
package com.mrcrayfish.controllable.client.input;

/**
 * This class is empty in the stub, unlike Controllable's Controller.
 */
public class Controller {
}
