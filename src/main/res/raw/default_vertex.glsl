// Full-screen quad; texture coordinates go through the frame's transform matrix.
attribute vec4 position;
attribute vec4 inputTextureCoordinate;

uniform mat4 textureTransform;

varying vec2 textureCoordinate;

void main() {
    gl_Position = position;
    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;
}
