/*
 * Provides one landmark model node with the fixed id "_landmark", created through
 * ModelProvider.createOrRetrieveNode. Ref is a stateless handle: a single shared instance that
 * resolves to the landmark model of whichever ModelProvider it is given.
 */
package com.cyderex.generator.logic;

class LandmarkModel extends WebappModel {

    static final class Ref extends WebappModel.Ref<LandmarkModel> {

        private static final Ref INSTANCE = new Ref();

        /**
         * The provider argument is ignored, so every caller gets the same Ref.
         */
        static Ref of(ModelProvider mp) {
            return INSTANCE;
        }

        private Ref() {
        }

        @Override
        LandmarkModel getModel(ModelProvider mp) {
            return LandmarkModel.of(mp);
        }

    }

    static LandmarkModel of(ModelProvider mp) {
        return mp.createOrRetrieveNode("landmarkModel", "_landmark",
                new ModelProvider.Init<LandmarkModel>() {
                    @Override
                    public LandmarkModel initNode() {
                        LandmarkModel m = new LandmarkModel("_landmark");
                        return m;
                    }
                });
    }

    LandmarkModel(String id) {
        super(id);
    }
}
