# Stand-in for the test runner script the language server hands to the client: runs the given
# tests (files, folders or node ids) with pytest when it can be imported, else with unittest.
import sys


def main(args):
    try:
        import pytest
    except ImportError:
        pytest = None
    if pytest is not None:
        return pytest.main(args)

    import os
    import unittest
    sys.path.insert(0, os.getcwd())  # dotted names resolve from the working folder, as with -m unittest
    loader = unittest.defaultTestLoader
    suite = unittest.TestSuite()
    for arg in args or ['.']:
        if arg.startswith('-'):
            continue
        path = arg.split('::')[0]
        if os.path.isdir(path):
            suite.addTests(loader.discover(path, top_level_dir=path))
        elif os.path.isfile(path):
            folder, filename = os.path.split(os.path.abspath(path))
            sys.path.insert(0, folder)
            module = __import__(os.path.splitext(filename)[0])
            names = arg.split('::')[1:]
            if names:
                suite.addTests(loader.loadTestsFromName('.'.join(names), module))
            else:
                suite.addTests(loader.loadTestsFromModule(module))
        else:
            suite.addTests(loader.loadTestsFromName(arg))
    result = unittest.TextTestRunner(verbosity=2).run(suite)
    return 0 if result.wasSuccessful() else 1


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
