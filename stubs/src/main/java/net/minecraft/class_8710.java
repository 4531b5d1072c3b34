// Stand-in for Minecraft 1.21.1's CustomPayload (net.minecraft.network.packet.CustomPayload): a plugin-channel payload that names its id.
package net.minecraft;

public interface class_8710 {
    /** getId */
    class_9154<? extends class_8710> method_56479();

    /** CustomPayload.Id: the channel identifier of a payload type. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
        @Override
        public String toString() {
            return comp_2242.toString();
        }
    }
}
