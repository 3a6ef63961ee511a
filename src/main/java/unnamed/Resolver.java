package unnamed;

import java.util.Set;

/**
 * Turns an article's settings into a Result made of its content, its image and its image set.
 */
public interface Resolver {
    Result resolve(Settings settings);

    final class Result {
        private final String content;
        private final String image;
        private final Set<String> images;

        /**
         * References are kept as passed; the image set is not copied.
         */
        public Result(String content, String image, Set<String> images) {
            this.content = content;
            this.image = image;
            this.images = images;
        }

        public String getContent() {
            return content;
        }

        public Set<String> getImages() {
            return images;
        }

        public String getImage() {
            return image;
        }
    }
}
