codebase=https://config.vellabex.example/r243/
