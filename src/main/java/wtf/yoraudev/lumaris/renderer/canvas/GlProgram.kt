/*
 * Builds a linked GLSL program from two text resources and sets its uniforms by name.
 * fromResources reads both sources, compiles each stage and links them, and it deletes the shader
 * objects on success and on failure. A compile or link failure throws IllegalStateException
 * carrying the GL info log. The setters look up each name's location once, cache it, and skip the
 * upload when the program has no active uniform of that name. They act on whichever program is
 * current, so use() must come first.
 */
package wtf.yoraudev.lumaris.renderer.canvas

import org.lwjgl.opengl.GL33C

import net.minecraft.class_2960

import wtf.yoraudev.lumaris.util.LoggingUtil
import wtf.yoraudev.lumaris.util.client.mc

class GlProgram private constructor(private val programId: Int) : AutoCloseable {
    /**
     * The cache also keeps -1 for names the program lacks or the linker dropped, so each name is
     * queried only once.
     */
    private val uniformLocations = HashMap<String, Int>()

    fun use() {
        GL33C.glUseProgram(programId)
    }

    private fun uniformLocation(name: String): Int {
        return uniformLocations.getOrPut(name) {
            GL33C.glGetUniformLocation(programId, name)
        }
    }

    fun setVec2(name: String, x: Float, y: Float) {
        val location = uniformLocation(name)
        if (location >= 0) {
            GL33C.glUniform2f(location, x, y)
        }
    }

    fun setInt(name: String, value: Int) {
        val location = uniformLocation(name)
        if (location >= 0) {
            GL33C.glUniform1i(location, value)
        }
    }

    fun setFloat(name: String, value: Float) {
        val location = uniformLocation(name)
        if (location >= 0) {
            GL33C.glUniform1f(location, value)
        }
    }

    override fun close() {
        GL33C.glDeleteProgram(programId)
    }

    companion object {
        fun fromResources(vertexPath: String, fragmentPath: String): GlProgram {
            // Both sources are read before any GL object exists, so a missing resource fails with
            // nothing to delete.
            val vertexSource = readResource(vertexPath)
            val fragmentSource = readResource(fragmentPath)

            val vertexShader = compileShader(GL33C.GL_VERTEX_SHADER, vertexSource, vertexPath)
            // A failing fragment shader also deletes the vertex shader before the exception leaves.
            val fragmentShader = runCatching {
                compileShader(GL33C.GL_FRAGMENT_SHADER, fragmentSource, fragmentPath)
            }.onFailure { GL33C.glDeleteShader(vertexShader) }.getOrThrow()

            val program = GL33C.glCreateProgram()
            GL33C.glAttachShader(program, vertexShader)
            GL33C.glAttachShader(program, fragmentShader)
            GL33C.glLinkProgram(program)

            val linkStatus = GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS)
            if (linkStatus == 0) {
                val infoLog = GL33C.glGetProgramInfoLog(program)
                GL33C.glDeleteProgram(program)
                GL33C.glDeleteShader(vertexShader)
                GL33C.glDeleteShader(fragmentShader)
                LoggingUtil.error(CanvasRenderer.LOG_CHANNEL, "Shader link failed: {}", infoLog)
                throw IllegalStateException("Failed to link shader program: $infoLog")
            }

            // Once linked, the program no longer needs the shader objects, so they are detached
            // and deleted right away.
            GL33C.glDetachShader(program, vertexShader)
            GL33C.glDetachShader(program, fragmentShader)
            GL33C.glDeleteShader(vertexShader)
            GL33C.glDeleteShader(fragmentShader)

            return GlProgram(program)
        }

        private fun readResource(path: String): String {
            // The path is looked up in the "lumaris" namespace through class_2960.method_60655 and
            // read as text via mc.method_1478().openAsReader. use closes the reader even when
            // reading throws.
            val identifier = class_2960.method_60655("lumaris", path)
            return mc.method_1478().openAsReader(identifier).use { reader ->
                reader.readText()
            }
        }

        private fun compileShader(type: Int, source: String, label: String): Int {
            val shader = GL33C.glCreateShader(type)
            GL33C.glShaderSource(shader, source)
            GL33C.glCompileShader(shader)

            val compileStatus = GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS)
            // A status of 0 means compilation failed. The log is read before the shader is deleted
            // because it belongs to that shader object, and label appears only in the log and the
            // exception.
            if (compileStatus == 0) {
                val infoLog = GL33C.glGetShaderInfoLog(shader)
                GL33C.glDeleteShader(shader)
                LoggingUtil.error(CanvasRenderer.LOG_CHANNEL, "Shader compile failed for '{}': {}", label, infoLog)
                throw IllegalStateException("Failed to compile shader '$label': $infoLog")
            }

            return shader
        }
    }
}
