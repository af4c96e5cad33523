package app.engine;

import a3.c_2;

import b3.e_2;

import z2.w_2;

/**
 * The factory that chooses and creates a new instance of the engine.
 */
public class EngineFactory {

    /**
     * Chooses and builds the appropriate engine.
     */
    public static w_2 create() {
        // Each call builds a new instance; nothing is cached here.
        return q2.a_2.a(9) ?
                new e_2() :
                new c_2();
    }
}
